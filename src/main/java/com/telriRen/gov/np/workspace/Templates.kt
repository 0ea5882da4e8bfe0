/*
 * Holds the built-in document templates and turns a chosen template into a DocWrite. Each template
 * keeps its blocks in a build lambda, so blocks are made only when docFor runs it. The helpers
 * call blockId() as each block is built. docFor then sets the title and icon and works out the
 * enabled addons from those blocks.
 */
package com.telriRen.gov.np.workspace

/** Built-in document templates. */
object Templates {
    /**
     * Lambdas keep block creation lazy, so each docFor call makes new blocks with ids asked for
     * afresh. Keys should stay distinct, because byKey returns the first match.
     */
    val ALL: List<WsTemplate> = listOf(
        WsTemplate(
            key = "budget",
            title = "Monthly budget",
            titleNe = "मासिक बजेट",
            icon = "wallet",
            blurb = "Limits per category, spending and a monthly summary",
            blurbNe = "श्रेणीअनुसार सीमा, खर्च र मासिक सारांश",
            build = {
                listOf(
                    paragraph("Set a limit for each category, then log spending below" +
                            " or just tell DigiBot."),
                    addon("summary", AddonConfig(chart = "category")),
                    addon("budget"),
                    addon("expenses", AddonConfig(limit = 8)),
                    note("Tip: type \"spent 450 on lunch\" in DigiBot and the numbers" +
                            " update here."),
                )
            },
        ),
        WsTemplate(
            key = "expenses",
            title = "Expense tracker",
            titleNe = "खर्च ट्र्याकर",
            icon = "receipt",
            blurb = "Quick-add spending with charts and CSV export",
            blurbNe = "चार्ट र CSV सहित छिटो खर्च थप्नुहोस्",
            build = {
                listOf(
                    paragraph("Every rupee, one line. Filter by category, export to CSV any time."),
                    addon("expenses", AddonConfig(limit = 10)),
                )
            },
        ),
        WsTemplate(
            key = "household",
            title = "Household finances",
            titleNe = "घरायसी हिसाब",
            icon = "home",
            blurb = "Income, spending, savings and budgets together",
            blurbNe = "आम्दानी, खर्च, बचत र बजेट एकै ठाउँमा",
            build = {
                listOf(
                    heading(2, "This month"),
                    addon("summary", AddonConfig(chart = "daily")),
                    heading(2, "Money in"),
                    addon("income", AddonConfig(limit = 6)),
                    heading(2, "Money out"),
                    addon("expenses", AddonConfig(limit = 8)),
                    addon("budget"),
                    hr(),
                    heading(3, "Bills to remember"),
                    todo("Electricity", "Internet", "Water", "School fees"),
                )
            },
        ),
        WsTemplate(
            key = "tasks",
            title = "Project tasks",
            titleNe = "परियोजना कार्यहरू",
            icon = "tasks",
            blurb = "Plan, assign due dates and track progress",
            blurbNe = "योजना, म्याद र प्रगति",
            build = {
                listOf(
                    paragraph("Goals, open questions and the task board for this project."),
                    note("Tasks created here are tagged to this document.", tone = "success"),
                    addon("tasks", AddonConfig(view = "board", filter = "doc")),
                    heading(3, "Notes"),
                    paragraph(""),
                )
            },
        ),
        WsTemplate(
            key = "blank",
            title = "Blank",
            titleNe = "खाली",
            icon = "doc",
            blurb = "Start from an empty page",
            blurbNe = "खाली पानाबाट सुरु गर्नुहोस्",
            build = { listOf(paragraph("")) },
        ),
    )

    /**
     * Each helper calls blockId() once, at the moment the block is built.
     */
    private fun heading(level: Int, t: String) = Block.Heading(blockId(), level, t)
    private fun paragraph(t: String) = Block.Paragraph(blockId(), t)
    private fun hr() = Block.Divider(blockId())
    private fun note(t: String, tone: String = "info") = Block.Callout(blockId(), t, tone)
    /**
     * Sets month to "current" only when the config leaves it null, so AddonConfig(limit = 8)
     * becomes limit 8 with month "current". An explicit month is kept.
     */
    private fun addon(a: String, cfg: AddonConfig = AddonConfig()) =
        Block.Addon(blockId(), a, cfg.copy(month = cfg.month ?: "current"))

    private fun todo(vararg items: String) = Block.Checklist(
        blockId(), items.map { CheckItem(blockId(), it, false) },
    )

    /**
     * Returns null when no template has the key.
     */
    fun byKey(key: String): WsTemplate? = ALL.firstOrNull { it.key == key }

    /**
     * Calls build on every use and passes those same blocks to addonsOf, so addonsEnabled always
     * matches the blocks written.
     */
    fun docFor(t: WsTemplate): DocWrite {
        val blocks = t.build()
        return DocWrite(
            title = if (t.key == "blank") "Untitled" else t.title,
            icon = t.icon,
            blocks = blocks,
            addonsEnabled = addonsOf(blocks),
        )
    }
}
