/*
 * Tests the studio screen and the studio console against the backend's studio relay. The backend's
 * test hooks play the console side: createStudioCode registers a pairing code, publishStudio sends
 * frames, and studioPublished returns what the app posted. Frames published before the app's feed
 * subscribes reach nobody, except the latest state frame, which is replayed to new subscribers.
 * Each test therefore waits on studioSubscribers before publishing. DeliveryTest checks on its own
 * how deliveryOf turns a receiver count into Delivered, Lost or Unconfirmed.
 */
package app.galletro.mobile.studio

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import app.galletro.mobile.core.model.studioDecisionEvent
import app.galletro.mobile.core.model.studioPairedEvent
import app.galletro.mobile.core.net.StudioFrame
import app.galletro.mobile.stub.StubBackend
import app.galletro.mobile.ui.studio.Delivery
import app.galletro.mobile.ui.studio.deliveryOf
import app.galletro.mobile.waitForText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StudioScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use reads the backend of the rule in force for the current test.
     */
    private val stub get() = backend.backend

    /** Opens [screen] from the drawer and sends [code] as its pairing code. */
    private fun pair(screen: String, code: String) {
        compose.waitForText(screen)
        compose.onNodeWithText(screen).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("رمز الاقتران")
        compose.onNodeWithText("رمز الاقتران").performTextInput(code)
        compose.onNodeWithText("اقتران").performClick()
    }

    /**
     * Waits until no node shows the text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun pairsFollowsTheFeedAndAnswersQueuedRequests() {
        val sid = stub.createStudioCode("GAL123", "مساحة العرض")
        // gal123 pairs with GAL123 because the backend trims and upper-cases codes before looking
        // them up.
        pair("الاستوديو", "gal123")
        compose.waitForText("مساحة العرض")
        // Without this wait, the activity frame published next could go out before the feed is
        // open and be lost.
        compose.waitUntil(10_000) { stub.studioSubscribers(sid) == 1 }
        stub.publishStudio(sid, """{"type":"state","payload":{"tasks":[{"id":"t1","title":"بناء الواجهة","status":"running"}]}}""")
        stub.publishStudio(sid, """{"type":"activity","event_id":"e1","payload":{"step":{"tool":"edit_file","summary":"Main.kt","ok":true}}}""")
        // A task is expected as "• title — status" and a step as "tool  summary", with two spaces
        // between them.
        compose.waitForText("• بناء الواجهة — running")
        compose.waitForText("edit_file  Main.kt")

        stub.publishStudio(sid, """{"type":"permission_request","payload":{"request":{"id":"r1","title":"تشغيل","command":"mvn test"}}}""")
        stub.publishStudio(sid, """{"type":"permission_request","payload":{"request":{"id":"r2","title":"تعديل","diff":"-a\n+b"}}}""")
        // With two requests queued, the first is shown (with its command after "$ ") and the
        // second is counted as "+1 بالانتظار".
        compose.waitForText("+1 بالانتظار")
        compose.onNodeWithText("$ mvn test").assertExists()
        compose.onNodeWithText("سماح").performClick()
        // The decision reaches the console side, and the next request takes the first one's place.
        compose.waitForText("+b")
        // studioDecisionEvent("r1", true, false) is the frame expected for allowing r1. It must be
        // the only frame this screen published in the session.
        assertEquals(studioDecisionEvent("r1", true, false), Json.parseToJsonElement(stub.studioPublished(sid).single()))
        // Once r1 is answered, r2 takes its place and nothing waits behind it.
        gone("+1 بالانتظار")
    }

    @Test
    fun wrongCodeShowsTheServerMessage() {
        pair("الاستوديو", "NOPE")
        // The 404 message for an unknown code is expected on screen exactly as the server sent it.
        compose.waitForText(StubBackend.BAD_CODE)
    }

    @Test
    fun consolePairsAndTellsLostFromDelivered() {
        val sid = stub.createStudioCode("CON1", "مساحة")
        pair("وحدة تحكم الاستوديو", "CON1")
        compose.waitForText("مقترن: مساحة")
        compose.waitUntil(10_000) { stub.studioSubscribers(sid) == 1 }
        // On pairing, the console first publishes studioPairedEvent.
        assertEquals(studioPairedEvent(), Json.parseToJsonElement(stub.studioPublished(sid).first()))
        // Frames that arrive are listed (below the fold of the test's small screen).
        stub.publishStudio(sid, """{"type":"heartbeat"}""")
        compose.waitForText("الإطارات الواردة")
        // The frame list lies below the fold, so the scrollable container scrolls to the
        // heartbeat's raw JSON text.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("""{"type":"heartbeat"}"""))

        // Only the console's own feed listens: the prompt is lost.
        compose.onNodeWithText("طلب").performTextInput("ابدأ")
        compose.onNodeWithText("إرسال الطلب").performClick()
        // With only the console's own feed subscribed, the relay reports one receiver.
        // deliveryOf(1, ownFeed = true) gives Lost, hence the لم يصل line.
        gone("ابدأ")
        compose.onNodeWithText("لم يصل: لا أحد متصل بالجلسة").assertExists()

        val got = CopyOnWriteArrayList<String>()
        // A second feed on an IO scope plays the phone side. The list is a CopyOnWriteArrayList
        // because frames are added from that scope's thread while the test thread reads it.
        val phone = CoroutineScope(Dispatchers.IO)
        // Cancelling ends the read with an IOException; it stays inside this scope.
        phone.launch { runCatching { backend.app.client.studioEvents(sid).collect { if (it is StudioFrame.Data) got += it.payload } } }
        // Two open subscribers: the console's own feed and this one, so the next prompt reports
        // two receivers, which is Delivered.
        compose.waitUntil(10_000) { stub.studioSubscribers(sid) == 2 }
        compose.onNodeWithText("طلب").performTextInput("تابع")
        compose.onNodeWithText("إرسال الطلب").performClick()
        compose.waitForText("✓ وصل")
        compose.waitUntil(10_000) { got.any { "تابع" in it } }
        // Cancelling closes this feed; the backend drops the subscriber once a write fails or the
        // hold ends.
        phone.cancel()
    }
}

/**
 * Runs on the plain JUnit runner, without Robolectric or the compose rule.
 */
class DeliveryTest {
    @Test
    fun someReceiversDeliverNoneLoseUnknownIsUnconfirmed() {
        // A null count means the answer carried no receiver number, so delivery is Unconfirmed
        // whichever feed is asking.
        assertEquals(Delivery.Unconfirmed, deliveryOf(null, ownFeed = true))
        assertEquals(Delivery.Lost, deliveryOf(0, ownFeed = false))
        // The screen's own feed is no receiver.
        assertEquals(Delivery.Lost, deliveryOf(1, ownFeed = true))
        // Two receivers including the screen's own feed leave one other receiver, so the prompt is
        // Delivered.
        assertEquals(Delivery.Delivered, deliveryOf(2, ownFeed = true))
    }
}
