package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.delay

/** After a random delay of up to 30 s, send delivery receipts to [peer] in batches of <=200 message ids. */
internal suspend fun sendReceiptBatches(mids: List<ByteArray>, peer: String) {
    // The random byte (0..255) scales linearly to 0..30,000 ms. For example, 128 gives 128 * 30000
    // / 255 = 15058 ms.
    delay((Prim.random(1)[0].toInt() and 0xff) * 30_000L / 255)
    // An empty list sends nothing, and the last chunk may hold fewer than 200 ids.
    for (chunk in mids.chunked(200)) {
        val deduped = LinkedHashMap<String, ByteArray>()
        // Sorting first fixes the id order in each receipt. Duplicate ids collapse on their hex
        // key, and the first copy is kept.
        for (m in chunk.sortedWith(Codec.BYTES_ORDER)) deduped.putIfAbsent(hex(m), m)
        val receipt = Payload(
            5,
            Body.Receipt(1, ArrayList(deduped.values)),
        )
        try {
            val blob = Payloads.encode(receipt)
            Nc2.sendPayload(peer, blob, emptyList(), false)
        } catch (e: Throwable) {
            // a failed batch is skipped; the remaining batches are still sent
        }
    }
}
