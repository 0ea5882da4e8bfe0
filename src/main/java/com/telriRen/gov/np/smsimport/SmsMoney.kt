package com.telriRen.gov.np.smsimport

/** Formats paisa as the app's standard currency string, e.g. 1234500 → "Rs 12,345". */
object SmsMoney {

    fun format(paisa: Long): String {
        val sign = if (paisa < 0) "-" else ""
        val rupees = kotlin.math.abs(paisa) / 100
        val frac = kotlin.math.abs(paisa) % 100
        val whole = rupees.toString().let { s ->
            // Nepali grouping: 3 at the right, then 2s to the left.
            if (s.length <= 3) s else {
                // Reversing before chunking leaves any odd leftover digit at the far left, e.g.
                // 1234567 → "12,34,567".
                val head = s.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
                "$head,${s.takeLast(3)}"
            }
        }
        // Whole rupees show no fraction; 5 paisa pads to ".05".
        val fracPart = if (frac != 0L) ".%02d".format(frac) else ""
        return "${sign}Rs $whole$fracPart"
    }
}
