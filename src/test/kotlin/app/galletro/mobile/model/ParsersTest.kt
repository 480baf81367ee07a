/*
 * Tests the JSON parsers that turn backend answers into app models, with no Android classes
 * involved. The list parsers are fed bare arrays, wrapped arrays, malformed text and rows without
 * ids. Most parsers are checked for their fallback defaults and alternate field names. Every
 * studio event frame type is parsed.
 */
package app.galletro.mobile.model

import app.galletro.mobile.core.model.StudioActivity
import app.galletro.mobile.core.model.StudioEvent
import app.galletro.mobile.core.model.StudioPermission
import app.galletro.mobile.core.model.StudioTask
import app.galletro.mobile.core.model.parseApiKeys
import app.galletro.mobile.core.model.parseBillingOverview
import app.galletro.mobile.core.model.parseConversations
import app.galletro.mobile.core.model.parseDevMessages
import app.galletro.mobile.core.model.parseFeatures
import app.galletro.mobile.core.model.parseLedger
import app.galletro.mobile.core.model.parseMessages
import app.galletro.mobile.core.model.parseProjects
import app.galletro.mobile.core.model.parseStudioEvent
import app.galletro.mobile.core.model.parseStudioPairing
import app.galletro.mobile.core.model.parseTickets
import app.galletro.mobile.core.model.parseTopups
import app.galletro.mobile.core.model.parseUser
import app.galletro.mobile.core.model.studioPairedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The JSON parsers of core/model: pure JVM, no Android classes. */
class ParsersTest {

    @Test
    fun listsReadABareArrayOrOneWrappedUnderEachKnownKey() {
        // Only a JSON true counts as pinned; the string "1" gives false.
        val rows = """[{"id":"a","title":"one","pinned":true},{"id":"b","title":"two","pinned":"1"}]"""
        assertEquals(listOf("a" to true, "b" to false), parseConversations(rows).map { it.id to it.pinned })
        // Each of these wrapper keys is accepted by the same list parser.
        for (key in listOf("items", "conversations", "features", "transactions", "topups", "keys", "tickets", "messages")) {
            assertEquals(key, listOf("a", "b"), parseConversations("""{"$key":$rows}""").map { it.id })
        }
        // The first known key holding an array wins; an object with none of them is empty.
        assertEquals(listOf("x"), parseProjects("""{"items":"no","conversations":[{"id":"x"}]}""").map { it.id })
        assertEquals(emptyList<Any>(), parseProjects("""{"rows":[{"id":"x"}]}"""))
    }

    @Test
    fun malformedJsonAndRowsWithoutIdGiveNothing() {
        for (parse in listOf(::parseConversations, ::parseProjects, ::parseLedger, ::parseTopups, ::parseApiKeys,
            ::parseTickets, ::parseDevMessages)) {
            assertEquals(emptyList<Any>(), parse("{not json"))
            // From the four rows, only the one with a string id survives. A missing id, a null id
            // and a bare number are all dropped.
            assertEquals(1, parse("""[{"title":"no id"},{"id":null},7,{"id":"k"}]""").size)
        }
        // Features key on "key", not "id".
        assertEquals(listOf("chat"), parseFeatures("""{"features":[{"name_ar":"x"},{"key":"chat"}]}""").map { it.key })
        // Messages accept only the wrapped form.
        assertEquals(emptyList<Any>(), parseMessages("""[{"id":"m"}]"""))
        // A user with a full name but no email gives null.
        assertNull(parseUser("""{"user":{"full_name":"x"}}"""))
        // A pairing without session_id or id gives null.
        assertNull(parseStudioPairing("""{"workspace":"w"}"""))
    }

    @Test
    fun missingFieldsFallBackToDefaults() {
        val conv = parseConversations("""[{"id":"c","title":"  ","updatedAt":"2024-01-01"}]""").single()
        // A blank title falls back to the default, and the camel-case updatedAt is read.
        assertEquals("محادثة جديدة", conv.title)
        assertEquals("2024-01-01", conv.updatedAt)
        assertEquals("مشروع", parseProjects("""[{"id":"p"}]""").single().name)
        // An empty name counts as missing.
        assertEquals("مفتاح", parseApiKeys("""[{"id":"k","name":""}]""").single().name)
        // The ticket's subject and status fall back to defaults. The message "role" is read as its
        // author, and the message without an id is dropped.
        val ticket = parseTickets("""[{"id":"t","messages":[{"id":"m","role":"agent"},{"body":"no id"}]}]""").single()
        assertEquals("تذكرة" to "open", ticket.subject to ticket.status)
        assertEquals(listOf("agent"), ticket.messages.map { it.author })
        assertEquals("pending", parseTopups("""[{"id":"t"}]""").single().status)
        assertEquals("to_dev", parseDevMessages("""[{"id":"d"}]""").single().direction)
        val feature = parseFeatures("""[{"key":"k","name_en":"Keys","reason_en":"soon","state":"coming_soon"}]""").single()
        // Without Arabic fields, the English name and reason are used. The state "coming_soon"
        // sets comingSoon.
        assertEquals(listOf("Keys", "soon", "true"), listOf(feature.nameAr, feature.reason, feature.comingSoon.toString()))

        val user = parseUser("""{"email":"ali@example.com","roles":["admin",""]}""")!!
        // With no name, the display name is the email's part before "@". The empty role is
        // dropped.
        assertEquals("ali" to listOf("admin"), user.displayName to user.roles)
        // A wrapped user is accepted, and full_name takes precedence over the email.
        assertEquals("علي", parseUser("""{"user":{"email":"a@b","full_name":"علي"}}""")!!.displayName)
        assertEquals("مشروع بلا اسم", parseStudioPairing("""{"session_id":"s"}""")!!.workspace)
        // workspace_name is read when workspace is absent, and id serves as the session id.
        assertEquals("ws", parseStudioPairing("""{"id":"s","workspace_name":"ws"}""")!!.workspace)

        val billing = parseBillingOverview(
            """{"plan":{"name_en":"Pro"},"wallet":{"balance":"5.00","balance_micros":"5000000"},"month_to_date":{"spent":"1.5","spent_micros":12.9}}""",
        )!!
        assertEquals(listOf("Pro", "5.00", "1.5"), listOf(billing.plan!!.nameAr, billing.balance, billing.spent))
        // The string "5000000" reads as 5_000_000. The number 12.9 is truncated to 12, not
        // rounded.
        assertEquals(5_000_000L to 12L, billing.balanceMicros to billing.spentMicros)
        // A bare object gives "—" for spent and no plan. A top-level array gives null.
        assertEquals("—" to null, parseBillingOverview("{}")!!.let { it.spent to it.plan })
        assertNull(parseBillingOverview("[]"))
    }

    @Test
    fun studioEventsOfEveryFrameType() {
        val state = """{"type":"state","event_id":"e","payload":{"workspace":"ws","plan":[{"id":"t1","text":"build"}],
            "tasks":[{"id":"ignored"}],"steps":[{"tool":"bash","ok":"false"},{"id":"s","success":true}]}}"""
        // The plan list becomes the tasks, the "tasks" list is ignored, and status defaults to
        // pending. The step without an id gets the event id plus "#" and its index, "e#0". The
        // string "false" reads as false. A step with no tool gets the default name, and duration
        // defaults to 0.
        assertEquals(
            StudioEvent.Snapshot(
                "ws", listOf(StudioTask("t1", "build", "pending")),
                listOf(StudioActivity("e#0", "bash", "", 0, false), StudioActivity("s", "أداة", "", 0, true)),
            ),
            parseStudioEvent(state),
        )
        // An activity frame reads its step from payload.step and takes the event id as its id. The
        // result is null when no ok flag is given.
        assertEquals(
            StudioEvent.Step(StudioActivity("e", "read", "a.kt", 40, null)),
            parseStudioEvent("""{"type":"activity","event_id":"e","payload":{"step":{"name":"read","args":"a.kt","duration_ms":40}}}"""),
        )
        // The paired signal is an activity frame too, but it is no step; the app's own frame reads back as it.
        assertEquals(StudioEvent.Paired, parseStudioEvent(studioPairedEvent().toString()))
        assertEquals(StudioEvent.Paired, parseStudioEvent("""{"type":"activity","actor":"console","step":"paired"}"""))
        // An activity frame with no event id and no paired signal gives null.
        assertNull(parseStudioEvent("""{"type":"activity","payload":{"tool":"no id"}}"""))
        // The request's title defaults to "طلب إذن", cmd fills the command, and the two trailing
        // fields default to empty.
        assertEquals(
            StudioEvent.Ask(StudioPermission("r", "طلب إذن", "shell", "rm x", "", "")),
            parseStudioEvent("""{"type":"permission_request","payload":{"request":{"request_id":"r","type":"shell","cmd":"rm x"}}}"""),
        )
        // The decision's id is read from requestId at the top level.
        assertEquals(StudioEvent.Answered("r"), parseStudioEvent("""{"type":"permission_decision","requestId":"r"}"""))
        assertEquals(StudioEvent.Ended("done"), parseStudioEvent("""{"type":"ended","payload":{"reason":"done"}}"""))
        assertEquals(StudioEvent.Heartbeat, parseStudioEvent("""{"type":"heartbeat"}"""))
        // An unknown type, a missing type and text that is not JSON each give null.
        for (raw in listOf("""{"type":"new_kind"}""", """{"payload":{}}""", "nope")) assertNull(parseStudioEvent(raw))
    }
}
