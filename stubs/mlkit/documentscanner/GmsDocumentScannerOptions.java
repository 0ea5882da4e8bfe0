/**
 * Stand-in of the Play-services document scanner's options (com.google.android.gms:play-services-mlkit-document-scanner
 * is not served here): the builder keeps what the app sets; the stand-in scanner (GmsDocumentScanning.kt) picks pages.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int SCANNER_MODE_FULL = 1;
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;

    final int scannerMode;
    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;

    GmsDocumentScannerOptions(int scannerMode, boolean galleryImportAllowed, int pageLimit, int[] resultFormats) {
        this.scannerMode = scannerMode;
        this.galleryImportAllowed = galleryImportAllowed;
        this.pageLimit = pageLimit;
        this.resultFormats = resultFormats;
    }

    public static class Builder {
        private int scannerMode = SCANNER_MODE_FULL;
        private boolean galleryImportAllowed = false;
        private int pageLimit = 0;
        private int[] resultFormats = { RESULT_FORMAT_JPEG };

        public Builder setScannerMode(int mode) { scannerMode = mode; return this; }
        public Builder setGalleryImportAllowed(boolean allowed) { galleryImportAllowed = allowed; return this; }
        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }
        public Builder setResultFormats(int format, int... more) {
            int[] all = new int[more.length + 1];
            all[0] = format;
            System.arraycopy(more, 0, all, 1, more.length);
            resultFormats = all;
            return this;
        }
        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(scannerMode, galleryImportAllowed, pageLimit, resultFormats);
        }
    }
}
