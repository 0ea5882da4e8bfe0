/*
 * Robolectric UI tests that drive the Jhalak video section through the shared App helper and check
 * both the screen and the backend rows behind it. Each test first seeds rows with published or
 * publishedSound, then signs in and opens a JRoute through openJhalak, or through storeSession,
 * start and JhalakNav.reset. It then waits for on-screen text and polls backend state inside
 * compose.waitUntil. Seeding comes before the app starts so the rows are in the first load; one
 * test relies on a later row staying hidden until a refresh. The @After hooks close each activity
 * before the next test.
 */
package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import backend.JhalakSoundRow
import backend.JhalakVideoRow
import backend.chats
import backend.jhalak
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jhalak video: the home feed, its live row, clips strip and refresh, and the user's own uploads; liking a clip
 * and taking the like back; editing a video's title and deleting a video from My uploads; the clips feed's menus
 * (an owner's edit, comments off and delete; muting a creator with undo); a sound page's "Use this sound" and
 * its owner's edit and remove.
 */
@RunWith(RobolectricTestRunner::class)
class JhalakTest {
    /**
     * The empty rule sets no content of its own, so finders and waits act on whatever activity App
     * launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * All app control goes through this helper: sessions, launch, the scenario, the router,
     * backend maps, text lookup, taps and typing.
     */
    private val app = App(compose)

    /** An earlier test's activity left open keeps its windows, and Compose may never settle in the next test. */
    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun homeShowsTheVideoFeed() {
        // Seeded before the app opens, so the video is part of the first home load.
        app.published("u_jh_sita", "Sita Gurung", "Sunrise over Phewa", "Morning boats on the lake")
        app.openJhalak("+9779804000001")
        // The long timeout covers the first load of the home screen.
        app.waitFor("Videos", 60_000)
        // Clips and stories from the class's other tests may stand above the feed: scroll to it.
        compose.waitUntil(60_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Sunrise over Phewa")) }.isSuccess }
    }

    @Test fun myUploadsListsOwnVideos() {
        // The first element of the pair is used as the owner id, so the seeded video counts as the
        // signed-in user's own.
        val (me, _) = app.storeSession("+9779804000003")
        app.published(me, "Me", "My first upload", "Test upload")
        app.start()
        // reset must run before go so the Jhalak screen opens on My uploads rather than Home.
        app.scenario.onActivity { JhalakNav.reset(JRoute.Mine); it.router.go(Screen.Jhalak) }
        app.waitFor("My first upload", 30_000)
        // published() leaves the row with status "ready" and a publishedAt time; the list is
        // expected to label such a row Published.
        app.waitFor("Published")
    }

    @Test fun editMyVideosTitle() {
        val id = openMyUploads("+9779813000009", "Rough cut", "Draft")
        // With a single seeded video, the first control described "edit" belongs to that row.
        tapDescribed("edit")
        app.waitFor("Edit details", 30_000)
        app.type("Title", "Gosaikunda in snow")
        app.tap("Save")
        app.waitFor("Gosaikunda in snow", 30_000)
        // The edit must reach the backend too; meta is compared in its JSON string form, so the
        // title may appear in any field.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).meta.toString().contains("Gosaikunda in snow") }
    }

    @Test fun deleteMyVideo() {
        val id = openMyUploads("+9779813000010", "Blurry test clip", "Delete me")
        tapDescribed("delete")
        app.waitFor("Delete this video?", 30_000)
        app.tap("Delete")
        app.waitFor("Deleted.", 30_000)
        // The row must stay in the map with status "removed", because getValue throws for a
        // missing key and the wait would fail.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).status == "removed" }
        // Checked after the backend wait so that the list has had the change to redraw.
        compose.waitUntil(30_000) { app.texts().none { "Blurry test clip" in it } }
    }

    @Test fun cancelAPausedUploadDropsItFromMyUploads() {
        app.storeSession("+9779813000011")
        app.start()
        // An upload paused part-way: the server holds its bundle and video row, the phone the paused job.
        val meta = JhalakApi.Meta("Bardia safari", "Rhinos at dawn", listOf("bardia"), null, null, "public", true)
        // The file is written into the uploads directory JhalakUploads uses, and it has bytes so
        // file.length() gives createUpload a non-zero size.
        val file = java.io.File(JhalakUploads.uploadDir(app.ctx), "bardia.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val job = JhalakUploads.enqueue(app.ctx, "clip", "video/mp4", file, meta)
        // The job is paused right after enqueue, and the screen is expected to show it as Paused.
        JhalakUploads.pause(app.ctx, job.localId)
        // runBlocking waits for the server call, so the upload and video rows exist before the job
        // is linked to them.
        val created = kotlinx.coroutines.runBlocking { JhalakApi.createUpload("clip", file.length(), "video/mp4", meta) }
        // copy keeps the job's other fields and adds the server ids, which let cancelling the job
        // reach the server video.
        JhalakUploads.update(app.ctx, job.localId) { it.copy(uploadId = created.upload.id, videoId = created.video.id) }
        app.scenario.onActivity { JhalakNav.reset(JRoute.Mine); it.router.go(Screen.Jhalak) }
        app.waitFor("Paused", 30_000)
        // Cancelling a paused job is expected to remove its server video and drop the row from the
        // list.
        tapDescribed("close")
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(created.video.id).status == "removed" }
        compose.waitUntil(30_000) { app.texts().none { "Bardia safari" in it } }
    }

    /** Signs in as [phone] with one published video and opens My uploads; returns the video's id. */
    private fun openMyUploads(phone: String, title: String, caption: String): String {
        val (me, _) = app.storeSession(phone)
        // The id is returned so callers can read the same row from the backend after acting on the
        // screen.
        val id = app.published(me, "Me", title, caption)
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Mine); it.router.go(Screen.Jhalak) }
        // Waiting for the title ensures the list has loaded before callers look for its icon
        // buttons.
        app.waitFor(title, 30_000)
        return id
    }

    /** Tap the first control described (not labelled) by [desc], e.g. an icon button. */
    private fun tapDescribed(desc: String) {
        // The unmerged tree is searched because an icon's description may be merged into its
        // parent's semantics; the click fails if no node matches.
        compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true)[0].performClick()
        // Lets the click's recomposition and effects settle before the caller's next step.
        compose.waitForIdle()
    }

    @Test fun likeAClipThenTakeTheLikeBack() {
        val id = app.published("u_jh_bikash", "Bikash Rai", "Tea gardens of Ilam", "Morning pick", kind = "clip")
        app.openJhalak("+9779813000008", JRoute.Clips(id))
        app.waitFor("Tea gardens of Ilam", 30_000)
        // likes is read once, before the tap, and polled afterwards, so the waits pass only if
        // this collection itself changes.
        val likes = app.backend.jhalak.videos.getValue(id).likes
        tapDescribed("Like")
        // Both must hold: the user id is in the backend likes and the button's description has
        // flipped to Unlike.
        compose.waitUntil(30_000) { app.router.userId in likes && compose.onAllNodesWithContentDescription("Unlike").fetchSemanticsNodes().isNotEmpty() }
        tapDescribed("Unlike")
        // isEmpty is enough here because no one else liked the freshly seeded clip.
        compose.waitUntil(30_000) { likes.isEmpty() && compose.onAllNodesWithContentDescription("Like").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun clipsFeedNotInterestedMovesToTheNextClip() {
        val dance = app.published("u_jh_rita", "Rita Shakya", "Dancing in Patan", "Festival steps", kind = "clip")
        // A second clip gives the feed somewhere to move to once the first is dropped.
        app.published("u_jh_rita", "Rita Shakya", "Kathmandu rain", "Monsoon evening", kind = "clip")
        app.openJhalak("+9779813000001", JRoute.Clips(dance))
        app.waitFor("Dancing in Patan", 30_000)
        tapDescribed("More")
        app.tap("Not interested")
        // Matches a part of the confirmation text, so surrounding words may change.
        app.waitFor("fewer clips like this", 30_000)
        app.waitFor("Kathmandu rain", 30_000)
        // Checked only after the next clip shows, so a marked clip still in the pager would be
        // caught.
        check(app.texts().none { "Dancing in Patan" in it }) { "the clip marked not interested is still shown" }
    }

    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")   // the videos list sits under the clips strip, below the default small screen
    @Test fun hashtagPageShowsTaggedVideosAndClips() {
        // The tags differ only in case from the next clip's; both must appear on the page, so the
        // tag must match regardless of case.
        app.published("u_jh_hari", "Hari Prajapati", "Nyatapola at dusk", "Five-storey temple", tags = listOf("bhaktapur"))
        app.published("u_jh_hari", "Hari Prajapati", "Pottery square", "Wheels turning", kind = "clip", tags = listOf("Bhaktapur"))
        app.published("u_jh_hari", "Hari Prajapati", "Lakeside walk", "Pokhara", tags = listOf("pokhara"))
        app.openJhalak("+9779813000002", JRoute.Tag("bhaktapur"))
        app.waitFor("Nyatapola at dusk", 30_000)
        app.waitFor("Pottery square", 30_000)
        // A video with a different tag must be absent from the hashtag page.
        check(app.texts().none { "Lakeside walk" in it }) { "an untagged video is on the hashtag page" }
    }

    @Test fun commentsPostOnAClip() {
        val id = app.published("u_jh_kiran", "Kiran Thapa", "Rara lake trek", "Day three", kind = "clip")
        app.openJhalak("+9779813000004", JRoute.Clips(id))
        app.waitFor("Rara lake trek", 30_000)
        tapDescribed("Comments")
        app.waitFor("Write a comment", 30_000)
        app.type("", "Beautiful water")
        app.tap("Post")
        app.waitFor("Beautiful water", 30_000)
        // The comment must be saved on the video row, not just drawn; each comment is matched by
        // its JSON text.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).comments.any { it.toString().contains("Beautiful water") } }
    }

    @Test fun deleteMyOwnCommentOnMyClip() {
        val (me, _) = app.storeSession("+9779813000013")
        val id = app.published(me, "Me", "Godawari gardens", "Spring", kind = "clip")
        val comments = app.backend.jhalak.videos.getValue(id).comments
        // The comment is added straight to the row before the app opens, with the signed-in user
        // as author so its menu offers Delete.
        comments.add(buildJsonObject { put("id", "c_mine_1"); put("author_id", me); put("body", "Typo in my words"); put("created_at_ms", 1L) })
        app.openJhalak("+9779813000013", JRoute.Clips(id))
        app.waitFor("Godawari gardens", 30_000)
        tapDescribed("Comments")
        app.waitFor("Typo in my words", 30_000)
        app.tap("⋮")
        app.tap("Delete")
        app.waitFor("Delete this comment?", 30_000)
        // The second Delete confirms in the dialog.
        app.tap("Delete")
        // comments is the row's own list, so it must be emptied by the delete, and the body must
        // also leave the screen.
        compose.waitUntil(30_000) { comments.isEmpty() && app.texts().none { "Typo in my words" in it } }
    }

    @Test fun blockACommenterHidesTheirComments() {
        val id = app.published("u_jh_troll", "Tilak Bista", "Langtang valley", "Yaks", kind = "clip")
        // The commenter gets a user row so the comment's author resolves; the block dialog names
        // them by user id.
        app.backend.users["u_jh_pasang"] = buildJsonObject { put("user_id", "u_jh_pasang"); put("display_name", "Pasang Lama"); put("created_at_ms", 1L) }
        val comments = app.backend.jhalak.videos.getValue(id).comments
        comments.add(buildJsonObject { put("id", "c_troll_1"); put("author_id", "u_jh_pasang"); put("body", "Buy followers here"); put("created_at_ms", 1L) })
        app.openJhalak("+9779813000014", JRoute.Clips(id))
        app.waitFor("Langtang valley", 30_000)
        tapDescribed("Comments")
        app.waitFor("Buy followers here", 30_000)
        app.tap("⋮")
        app.tap("Block")
        app.waitFor("Block @u_jh_pasang?", 30_000)
        // More than one clickable node can read Block; the last is taken as the dialog's confirm
        // button.
        compose.onAllNodes(hasText("Block") and hasClickAction()).onLast().performClick()
        val me = app.router.userId
        // The block is checked in the chats backend, and the blocked user's comment must vanish
        // from the sheet.
        compose.waitUntil(30_000) { app.backend.chats.blocked(me, "u_jh_pasang") && app.texts().none { "Buy followers here" in it } }
    }

    @Test fun clipsHideATopicThenUndo() {
        val dance = app.published("u_jh_sunil", "Sunil Magar", "Deusi re night", "Tihar songs", kind = "clip", tags = listOf("tihar"))
        // Two clips share the tihar tag, so hiding the topic must drop both and land on the clip
        // with the other tag.
        app.published("u_jh_sunil", "Sunil Magar", "Bhailo at the door", "Tihar", kind = "clip", tags = listOf("tihar"))
        app.published("u_jh_sunil", "Sunil Magar", "Phewa boats", "Lake", kind = "clip", tags = listOf("pokhara"))
        app.openJhalak("+9779813000006", JRoute.Clips(dance))
        app.waitFor("Deusi re night", 30_000)
        tapDescribed("More")
        app.tap("Why am I seeing this?")
        app.waitFor("Hide #tihar", 30_000)
        app.tap("Hide #tihar")
        app.waitFor("hidden", 30_000)
        app.waitFor("Phewa boats", 30_000)
        // Checked after the next clip shows, as with Not interested.
        check(app.texts().none { "Deusi re night" in it }) { "a clip of the hidden topic is still shown" }
        app.tap("Undo")
        val me = app.router.userId
        // Undo must send "unhide_topic" feedback for this user; orEmpty covers a user who has no
        // feedback entry yet.
        compose.waitUntil(30_000) { backend.PeopleState.feedback[me].orEmpty().any { it.toString().contains("unhide_topic") } }
        // The pager stays on the clip it shows, the restored ones back above it: scroll up until that settles.
        compose.waitUntil(30_000) { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0); app.texts().any { "Deusi re night" in it } }
    }

    @Test fun clipsMuteAnAuthorThenUndo() {
        val clip = app.published("u_jh_gopal", "Gopal Khadka", "Gopal's kite fight", "Dashain skies", kind = "clip")
        // Two clips by one author make sure the mute hides every clip of theirs, not just the one
        // on screen.
        app.published("u_jh_gopal", "Gopal Khadka", "Gopal's swing", "Linge ping", kind = "clip")
        app.published("u_jh_mina", "Mina Rai", "Mina's tea stall", "Dharan", kind = "clip")
        app.openJhalak("+9779813000015", JRoute.Clips(clip))
        app.waitFor("Gopal's kite fight", 30_000)
        tapDescribed("More")
        app.tap("Why am I seeing this?")
        app.waitFor("Mute @u_jh_gopal", 30_000)
        app.tap("Mute @u_jh_gopal")
        app.waitFor("muted", 30_000)
        app.waitFor("Mina's tea stall", 30_000)
        // Matching the shared prefix covers both of that author's clip titles.
        check(app.texts().none { "Gopal's" in it }) { "a clip of the muted author is still shown" }
        app.tap("Undo")
        val me = app.router.userId
        // Undo must send "unmute_author" feedback, read the same way as the topic test's.
        compose.waitUntil(30_000) { backend.PeopleState.feedback[me].orEmpty().any { it.toString().contains("unmute_author") } }
        // One scroll to the first page, after which the restored clip is awaited.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        app.waitFor("Gopal's kite fight", 30_000)
    }

    /** Signs in as [phone] with one clip of their own titled [title], opens it in the clips feed and its ⋮ menu; returns its id. */
    private fun openMyClipsMenu(phone: String, title: String): String {
        val (me, _) = app.storeSession(phone)
        // Owned by the signed-in user, so the menu offers the owner's actions.
        val id = app.published(me, "Me", title, "Mine", kind = "clip")
        app.openJhalak(phone, JRoute.Clips(id))
        app.waitFor(title, 30_000)
        // The menu is left open so callers start by tapping one of its items.
        tapDescribed("More")
        return id
    }

    @Test fun clipOwnerEditsTheTitleFromTheClipsFeed() {
        val id = openMyClipsMenu("+9779813000016", "Untitled clip")
        app.tap("Edit")
        app.waitFor("Edit details", 30_000)
        app.type("Title", "Chandragiri cable car")
        app.tap("Save")
        app.waitFor("Chandragiri cable car", 30_000)
        // As in the My uploads edit, the new title must reach the row's meta.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).meta.toString().contains("Chandragiri cable car") }
    }

    @Test fun clipOwnerTurnsCommentsOff() {
        val id = openMyClipsMenu("+9779813000017", "Quiet clip")
        app.tap("Turn off comments")
        app.waitFor("Comments turned off", 30_000)
        // The flag must be stored as false; a missing key reads as "null" here and keeps the wait
        // going.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).meta["comments_enabled"].toString() == "false" }
        // The clip's comments control is expected to read Off afterwards.
        app.waitFor("Off")
    }

    @Test fun clipOwnerDeletesTheClip() {
        val id = openMyClipsMenu("+9779813000018", "Shaky clip")
        app.tap("Delete")
        app.waitFor("Delete this clip?", 30_000)
        // The menu item and the dialog's button both read Delete; the last clickable one is taken
        // as the dialog's.
        compose.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).status == "removed" && app.texts().none { "Shaky clip" in it } }
    }

    @Test fun homeShowsLiveNowAndTheClipsStrip() {
        // putIfAbsent leaves any row already stored under this id.
        app.backend.users.putIfAbsent("u_jh_lhakpa", buildJsonObject { put("user_id", "u_jh_lhakpa"); put("display_name", "Lhakpa Sherpa"); put("created_at_ms", 1L) })
        // A public live row started now, stored by id so home can list it under Live now.
        val live = backend.JhalakLiveRow("l_home1", "u_jh_lhakpa", "Tengboche puja live", "public", true, System.currentTimeMillis())
        app.backend.jhalak.lives[live.id] = live
        val clip = app.published("u_jh_lhakpa", "Lhakpa Sherpa", "Namche bazaar clip", "Saturday market", kind = "clip")
        app.openJhalak("+9779813000019")
        app.waitFor("Live now", 60_000)
        app.waitFor("Namche bazaar clip", 30_000)
        // Only a clickable node with the title counts, so the strip's card is tapped rather than
        // some other text.
        compose.onAllNodes(hasText("Namche bazaar clip") and hasClickAction())[0].performClick()
        // The clips route must open on the tapped clip, checked through the top of the nav stack.
        compose.waitUntil(30_000) { (JhalakNav.top as? JRoute.Clips)?.startId == clip }
        // Back returns to home, where the live row is then tapped.
        app.back()
        app.waitFor("Tengboche puja live", 30_000)
        app.tap("Tengboche puja live")
        // Opening the live row must push a Live route for that live's id.
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Live(live.id) }
    }

    @Test fun refreshingHomeShowsANewVideo() {
        app.published("u_jh_dipak", "Dipak Oli", "Birgunj gate", "Shankaracharya gate")
        app.openJhalak("+9779813000020")
        // Tries to scroll the first scrollable container to the title; runCatching turns a failed
        // scroll into false so the waits keep polling.
        val feed = { title: String -> runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(title)) }.isSuccess }
        compose.waitUntil(60_000) { feed("Birgunj gate") }
        // Published after home has loaded, so only a refresh can bring it in.
        app.published("u_jh_dipak", "Dipak Oli", "Just uploaded: Janakpur", "Janaki temple")
        // The new video must not appear before the refresh control is used.
        check(!feed("Just uploaded: Janakpur")) { "the new video showed before a refresh" }
        // The refresh control is scrolled into view before it is tapped.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Refresh videos"))
        tapDescribed("Refresh videos")
        compose.waitUntil(60_000) { feed("Just uploaded: Janakpur") }
    }

    @Test fun uploadNotificationOpensMyUploads() {
        val (me, _) = app.storeSession("+9779813000007")
        app.published(me, "Me", "Swayambhu at dawn", "Queued from the phone")
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // The app is launched by an intent carrying jhalak_open set to "mine" and is expected to
        // open on My uploads.
        app.start(android.content.Intent(ctx, MainActivity::class.java).putExtra("jhalak_open", "mine"))
        app.waitFor("Swayambhu at dawn", 30_000)
    }
}

/**
 * A sound page: its videos and saving it, Use this sound, a listener's report, and its owner's edit and remove.
 * The page's preview player must be used on the main thread, so these run on [mainThreadComposeRule].
 */
@RunWith(RobolectricTestRunner::class)
class JhalakSoundTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun soundPageListsItsVideosAndSavesTheSound() {
        val sound = app.publishedSound("u_jh_bina", "Bina Rai", "s_flute1", "flute.mp3", "Mountain flute")
        // The clip is linked to the sound through sound_id, so it is expected on the sound's page.
        app.published("u_jh_bina", "Bina Rai", "Flute by the river", "Evening tune", kind = "clip", soundId = sound.id)
        app.openJhalak("+9779813000003", JRoute.Sound(sound.id))
        app.waitFor("Mountain flute", 30_000)
        app.waitFor("Flute by the river", 30_000)
        app.tap("Save")
        app.waitFor("Saved", 30_000)
        val me = app.router.userId
        // savedBy on the seeded row must gain the user's id.
        compose.waitUntil(30_000) { me in sound.savedBy }
    }

    @Test fun aListenerCanReportASoundButNotEditOrRemoveIt() {
        val sound = app.publishedSound("u_jh_tashi", "Tashi Lama", "s_damphu1", "damphu.mp3", "Damphu beat")
        app.openJhalak("+9779813000012", JRoute.Sound(sound.id))
        app.waitFor("Damphu beat", 30_000)
        // The top bar's ⋮: the control beside the title that is not Back.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Sound")) and !hasContentDescription("Back")).onFirst().performClick()
        app.waitFor("Report", 30_000)
        // A listener's menu must offer none of the owner's actions; the failure message lists
        // every text on screen.
        check(app.texts().none { "Edit" in it || "Remove" in it || "Delete" in it }) { "the owner's actions are offered to a listener: ${app.texts()}" }
        app.tap("Report")
        app.waitFor("Report this sound", 30_000)
        app.tap("Spam or misleading")
        app.tap("Send report")
        // The report must be stored on the sound with the chosen reason.
        compose.waitUntil(30_000) { sound.reports.any { it.toString().contains("spam") } }
    }

    @Test fun useThisSoundOpensCreateWithTheSound() {
        val sound = app.publishedSound("u_jh_suman", "Suman Gurung", "s_madal1", "madal.mp3", "Madal rhythm")
        app.openJhalak("+9779813000021", JRoute.Sound(sound.id))
        app.waitFor("Madal rhythm", 30_000)
        app.tap("Use this sound")
        // Create must be opened carrying the same sound.
        compose.waitUntil(30_000) { (JhalakNav.top as? JRoute.Create)?.sound?.id == sound.id }
    }

    /** Signs in as [phone] with a published sound of their own, opens its page and the ⋮ menu. */
    private fun openMySoundsMenu(phone: String, id: String, title: String): JhalakSoundRow {
        val (me, _) = app.storeSession(phone)
        // The file name is built from the id, so each sound gets its own.
        val sound = app.publishedSound(me, "Me", id, "$id.mp3", title)
        app.openJhalak(phone, JRoute.Sound(sound.id))
        app.waitFor(title, 30_000)
        // The same ⋮ finder as the listener test: clickable, beside the Sound title, and not Back.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Sound")) and !hasContentDescription("Back")).onFirst().performClick()
        // Edit showing proves the owner's menu opened.
        app.waitFor("Edit", 30_000)
        return sound
    }

    @Test fun soundOwnerRenamesTheSound() {
        val sound = openMySoundsMenu("+9779813000022", "s_sarangi1", "Sarangi take one")
        app.tap("Edit")
        app.waitFor("Edit sound", 30_000)
        app.type("Sound name", "Gandharva sarangi")
        // The page's own Save (the sound into my list) stands behind the dialog's.
        compose.onAllNodes(hasText("Save") and hasClickAction()).onLast().performClick()
        app.waitFor("Gandharva sarangi", 30_000)
        // The new name must reach the sound's stored fields.
        compose.waitUntil(30_000) { sound.fields.toString().contains("Gandharva sarangi") }
    }

    @Test fun soundOwnerRemovesTheSound() {
        val sound = openMySoundsMenu("+9779813000023", "s_bansuri1", "Bansuri draft")
        // The menu item reads Delete while the dialog asks to Remove.
        app.tap("Delete")
        app.waitFor("Remove this sound?", 30_000)
        app.tap("Remove")
        // The row is kept and marked removed, and its title must leave the screen.
        compose.waitUntil(30_000) { sound.status == "removed" && app.texts().none { "Bansuri draft" in it } }
    }
}

/** Reporting a clip's comment, in a class of its own like the video report (after a report sheet the next tests may never get idle). */
@RunWith(RobolectricTestRunner::class)
class JhalakCommentReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun reportACommentHidesIt() {
        val id = app.published("u_jh_hemant", "Hemant Joshi", "Khaptad meadows", "Far west", kind = "clip")
        // The spammer gets a user row so the comment's author resolves.
        app.backend.users["u_jh_spam"] = buildJsonObject { put("user_id", "u_jh_spam"); put("display_name", "Cheap Loans"); put("created_at_ms", 1L) }
        app.backend.jhalak.videos.getValue(id).comments.add(buildJsonObject { put("id", "c_spam_1"); put("author_id", "u_jh_spam"); put("body", "Loans in one hour"); put("created_at_ms", 1L) })
        app.openJhalak("+9779813000024", JRoute.Clips(id))
        app.waitFor("Khaptad meadows", 30_000)
        // Same as tapDescribed in JhalakTest, which is private to that class.
        compose.onAllNodesWithContentDescription("Comments", useUnmergedTree = true)[0].performClick()
        app.waitFor("Loans in one hour", 30_000)
        app.tap("⋮")
        app.tap("Report")
        app.waitFor("Spam", 30_000)
        app.tap("Spam")
        app.tap("Send report")
        // The report must reach the chats backend with the comment id, and the comment must be
        // hidden for the reporter.
        compose.waitUntil(30_000) { app.backend.chats.reports.any { it.toString().contains("c_spam_1") } && app.texts().none { "Loans in one hour" in it } }
    }
}

/** Swiping the clips feed on to the next clip, in a process of its own. (Whether the player then starts under Robolectric is left unchecked: about half the runs it never reports playing.) */
@RunWith(RobolectricTestRunner::class)
class JhalakClipsSwipeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun swipingUpShowsTheNextClip() {
        val first = app.published("u_jh_ramesh", "Ramesh Tamang", "Kalinchowk snow", "Cable car", kind = "clip")
        app.published("u_jh_ramesh", "Ramesh Tamang", "Jiri market", "Saturday haat", kind = "clip")
        app.openJhalak("+9779872000001", JRoute.Clips(first))
        app.waitFor("Kalinchowk snow", 30_000)
        // The clips pager is taken as the first node that can scroll to an index.
        val pager = compose.onAllNodes(hasScrollToIndexAction())[0]
        // The feed loads after the start clip shows: swipe once the pager has a page below.
        compose.waitUntil(30_000) { pager.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].let { it.maxValue() > it.value() } }
        pager.performTouchInput { swipeUp() }
        // texts() is matched by whole element here, so the next title must be on screen and the
        // first clip's gone.
        compose.waitUntil(30_000) { app.texts().let { "Jiri market" in it && "Kalinchowk snow" !in it } }
    }
}

/** A published video of [owner] in the stand-in, as an upload that finished processing leaves it. */
internal fun App.published(owner: String, name: String, title: String, description: String, kind: String = "video",
                      tags: List<String> = listOf("nepal"), soundId: String? = null): String {
    // The owner gets a user row only when none exists, so repeat calls for one owner keep the
    // first display name.
    backend.users.putIfAbsent(owner, buildJsonObject { put("user_id", owner); put("display_name", name); put("created_at_ms", 1L) })
    // Takes eight characters of a random UUID, so each call gets a new id.
    val v = JhalakVideoRow("v_" + UUID.randomUUID().toString().take(8), owner, kind, "video/mp4", System.currentTimeMillis())
    // sound_id is written only when given, so plain videos carry no sound link.
    v.meta = buildJsonObject {
        put("title", title); put("description", description); put("visibility", "public"); put("comments_enabled", true)
        putJsonArray("tags") { tags.forEach { add(it) } }
        if (soundId != null) put("sound_id", soundId)
    }
    // Status ready with publishedAt set to the creation time.
    v.status = "ready"; v.publishedAt = v.at
    // Stored under its id, which is also returned to callers.
    backend.jhalak.videos[v.id] = v
    return v.id
}

/** A public folk sound [title] uploaded by [owner] ([name]) and published, stored in the stand-in under [id]. */
internal fun App.publishedSound(owner: String, name: String, id: String, file: String, title: String): JhalakSoundRow {
    backend.users.putIfAbsent(owner, buildJsonObject { put("user_id", owner); put("display_name", name); put("created_at_ms", 1L) })
    // The sound carries a small byte array as its audio content.
    val sound = JhalakSoundRow(id, owner, file, ByteArray(64) { it.toByte() }, System.currentTimeMillis()).apply {
        fields = buildJsonObject { put("title", title); put("category", "folk"); put("visibility", "public") }
        // Marked published so the sound page can show it.
        published = true
    }
    backend.jhalak.sounds[sound.id] = sound
    return sound
}

/** Sign [phone] in, start the app and open Jhalak at [route] (Home when null). */
internal fun App.openJhalak(phone: String, route: JRoute? = null) {
    // The session is stored before start so the app launches signed in.
    storeSession(phone)
    start()
    // reset runs before go so Jhalak opens on the given route.
    scenario.onActivity { JhalakNav.reset(route); it.router.go(Screen.Jhalak) }
}
