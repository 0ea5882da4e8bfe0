/*
 * Extracts a page's readable article text in two stages. First, the JS script runs inside the
 * page. It scores candidate containers by their paragraph text, and if none scores well enough it
 * tallies paragraph parents instead. It then walks the chosen container for visible headings,
 * paragraphs, list items and quotes in document order, and returns them as a JSON string. [parse]
 * then takes the raw evaluation result and turns it into a [Doc], so the script must be run before
 * its output is handed to parse.
 */
package com.telriRen.gov.np.browser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading-mode extraction. The page extracts its own readable text with a
 * pure-DOM scoring walk injected after load; [parse] turns the result into a
 * [Doc] and returns null on any extractor error.
 */
object Reader {

    /**
     * kind is the lowercased tag name the script emits, such as h2, p, li or blockquote, and parse
     * substitutes "p" when it is absent.
     */
    class Block(val kind: String, val text: String)

    class Doc(
        val title: String,
        val site: String,
        val byline: String,
        val lang: String,
        val blocks: List<Block>,
    ) {
        /**
         * Separates blocks with a blank line, so headings and list items each become their own
         * paragraph in the plain text.
         */
        val plainText: String get() = blocks.joinToString("\n\n") { it.text }
        /**
         * Counts every block kind, headings included, against a fixed 200-character floor; three
         * 80-character blocks total 240 and pass.
         */
        fun isUseful(): Boolean = blocks.sumOf { it.text.length } >= 200
    }

    // Candidate scoring: pick the container with the most <p> text, skipping
    // nav/aside/footer/forms. Block list keeps headings + paragraphs + quotes
    // in document order, with a size bound.
    const val JS = """
(function(){
  try {
    var SKIP = 'nav,aside,footer,header,form,script,style,noscript,button,select,svg,iframe,[role=navigation],[role=complementary],[aria-hidden=true],.share,.social,.comments,.related,.advert,.ads,.ad';
    function t(n){ return ((n && n.innerText) || '').replace(/[ \t\u00a0]+/g,' ').replace(/\s*\n\s*/g,'\n').trim(); }
    function score(el){ var ps = el.querySelectorAll('p'); var s = 0; for (var i=0;i<ps.length;i++){ var x = t(ps[i]); if (x.length > 40) s += x.length; } return s; }
    var cands = document.querySelectorAll('article,main,[role=main],[itemprop=articleBody],.post-content,.entry-content,.article-body,.article-content,.story-body,.content,#content');
    var best = null, bs = 0;
    for (var i=0;i<cands.length;i++){ var s = score(cands[i]); if (s > bs){ bs = s; best = cands[i]; } }
    if (!best || bs < 400) {
      var ps = document.querySelectorAll('p'); var tally = [];
      for (var j=0;j<ps.length;j++){ var x = t(ps[j]); if (x.length < 40) continue; var par = ps[j].parentElement; if (!par) continue;
        var found = false; for (var k=0;k<tally.length;k++){ if (tally[k][0] === par){ tally[k][1] += x.length; found = true; break; } }
        if (!found) tally.push([par, x.length]); }
      for (var m=0;m<tally.length;m++){ if (tally[m][1] > bs){ bs = tally[m][1]; best = tally[m][0]; } }
    }
    if (!best) best = document.body;
    var out = [], total = 0;
    var els = best.querySelectorAll('h1,h2,h3,h4,p,li,blockquote,pre,figcaption');
    for (var e=0;e<els.length && out.length<800 && total<200000;e++){
      var el = els[e];
      if (el.closest && el.closest(SKIP)) continue;
      if (el.tagName === 'P' && el.closest('li,blockquote')) continue;
      var st = window.getComputedStyle(el); if (st && (st.display === 'none' || st.visibility === 'hidden')) continue;
      var x = t(el); if (!x) continue;
      out.push({k: el.tagName.toLowerCase(), t: x}); total += x.length;
    }
    var metaA = document.querySelector('meta[name=author]');
    var ogSite = document.querySelector('meta[property="og:site_name"]');
    var ogTitle = document.querySelector('meta[property="og:title"]');
    return JSON.stringify({
      title: (ogTitle && ogTitle.content) || document.title || '',
      site: (ogSite && ogSite.content) || location.hostname,
      byline: (metaA && metaA.content) || '',
      lang: document.documentElement.lang || '',
      blocks: out
    });
  } catch (err) { return JSON.stringify({error: String(err)}); }
})()
"""

    fun parse(result: String?): Doc? {
        // The literal text null is treated the same as an absent result.
        if (result.isNullOrEmpty() || result == "null") return null
        return try {
            // evaluateJavascript returns a JSON-encoded string value.
            val unwrapped = JSONArray("[$result]").getString(0)
            val root = JSONObject(unwrapped)
            // The script's catch branch returns only an error field, which is reported here as no
            // document.
            if (root.has("error")) return null
            // A missing blocks array yields a Doc with no blocks, which isUseful then rejects.
            val arr = root.optJSONArray("blocks") ?: JSONArray()
            val blocks = ArrayList<Block>(arr.length())
            // Only the previously kept block is compared, so A, A, B, A becomes A, B, A.
            var prev = ""
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val txt = o.optString("t").trim()
                // Skip empty blocks and consecutive duplicates.
                if (txt.isEmpty() || txt == prev) continue
                // Each block's text is capped at 20000 characters after trimming.
                blocks.add(Block(o.optString("k", "p"), txt.take(20_000)))
                prev = txt
            }
            // Metadata fields are trimmed and capped at 300, 120, 160 and 16 characters
            // respectively, so long page titles are cut silently.
            Doc(
                title = root.optString("title").trim().take(300),
                site = root.optString("site").trim().take(120),
                byline = root.optString("byline").trim().take(160),
                lang = root.optString("lang").trim().take(16),
                blocks = blocks,
            )
        } catch (_: Throwable) { null }
    }
}
