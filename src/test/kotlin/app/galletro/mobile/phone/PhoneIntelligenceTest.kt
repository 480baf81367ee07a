/*
 * Checks PhoneIntelligence on a Robolectric application in four steps. recognize turns Arabic or
 * English words into an Action, or into null when the model should answer. missing names the first
 * capability an action still lacks, given the permissions the shadow application grants. execute
 * starts the matching intent, or returns an Arabic reply when nothing can start. The last test
 * calls GalletroAccessibilityService.collect directly on a node tree built by hand, with no
 * service running.
 */
package app.galletro.mobile.phone

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.AlarmClock
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.phone.PhoneIntelligence.Action
import app.galletro.mobile.phone.PhoneIntelligence.Capability
import app.galletro.mobile.phone.PhoneIntelligence.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The phone's rules: which words are which action, what each needs, what it starts, and the screen reader. */
@RunWith(AndroidJUnit4::class)
class PhoneIntelligenceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val phone = PhoneIntelligence(app)

    @Test
    fun recognizesEachActionInArabicAndEnglish() {
        // The expected values show the rules the parser must keep. English targets come back
        // lower-cased ("Open WhatsApp" gives whatsapp). The بـ prefix is dropped from Arabic
        // names. Arabic-Indic digits become ASCII (٠٧٧٠١٢٣٤٥٦٧ gives 07701234567). مساءً moves
        // ٦:٣٠ to hour 18, minute 30, while "7:15 am" stays at 7. A bare hour leaves the minute at
        // Action's default. The words are passed as the assertion message, so a failure names the
        // phrase that broke.
        mapOf(
            "افتح يوتيوب" to Action(Kind.OPEN_APP, "يوتيوب"),
            "Open WhatsApp" to Action(Kind.OPEN_APP, "whatsapp"),
            "اتصل بأحمد" to Action(Kind.CALL, "أحمد"),
            "اتصل على ٠٧٧٠١٢٣٤٥٦٧" to Action(Kind.CALL, "07701234567"),
            "call mom" to Action(Kind.CALL, "mom"),
            "شغّل الفلاش" to Action(Kind.FLASHLIGHT_ON),
            "turn on the flashlight" to Action(Kind.FLASHLIGHT_ON),
            "أطفئ الكشاف" to Action(Kind.FLASHLIGHT_OFF),
            "flashlight off" to Action(Kind.FLASHLIGHT_OFF),
            "وديني إلى الجادرية" to Action(Kind.NAVIGATE, "الجادرية"),
            "navigate to Baghdad airport" to Action(Kind.NAVIGATE, "baghdad airport"),
            "نبّهني الساعة 7" to Action(Kind.ALARM, hour = 7),
            "نبهني الساعة ٦:٣٠ مساءً" to Action(Kind.ALARM, hour = 18, minute = 30),
            "set an alarm for 7:15 am" to Action(Kind.ALARM, hour = 7, minute = 15),
            "wake me up at 6" to Action(Kind.ALARM, hour = 6),
            "اقرأ الشاشة" to Action(Kind.READ_SCREEN),
            "what's on my screen?" to Action(Kind.READ_SCREEN),
        ).forEach { (words, action) -> assertEquals(words, action, phone.recognize(words)) }
        // Questions, long "open …" sentences and impossible times go to the model.
        listOf("ما عاصمة العراق؟", "open source licenses compared in detail", "نبهني الساعة 25", "flash drives")
            .forEach { assertNull(it, phone.recognize(it)) }
    }

    @Test
    fun missingNamesTheFirstUngrantedCapability() {
        // Robolectric keeps permission state per application, and the test denies both permissions
        // here, so CALL is the first capability found missing for a call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)
        assertEquals(Capability.CALL, phone.missing(Action(Kind.CALL, "0770 123 4567")))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // A number is dialled as it is; a name needs the contacts to find its number.
        assertNull(phone.missing(Action(Kind.CALL, "0770 123 4567")))
        // CALL_PHONE is granted by now, so for a name the first ungranted capability is CONTACTS.
        assertEquals(Capability.CONTACTS, phone.missing(Action(Kind.CALL, "أحمد")))
        assertNull(phone.missing(Action(Kind.OPEN_APP, "يوتيوب")))
        // SCREEN_READER is expected to stay missing whatever runtime permissions are granted
        // above.
        assertEquals(Capability.SCREEN_READER, phone.missing(Action(Kind.READ_SCREEN)))
    }

    @Test
    fun executeStartsTheMatchingIntents() {
        // The test expects "يوتيوب" to resolve to this registered launcher activity. Without the
        // MAIN/LAUNCHER filter, OPEN_APP would take the not-found branch checked further down.
        val youtube = ComponentName("com.google.android.youtube", "com.google.android.youtube.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(youtube)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            youtube, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        phone.execute(phone.recognize("افتح يوتيوب")!!)
        // nextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // check reads the intent from the execute call just before it.
        assertEquals(youtube, shadowOf(app).nextStartedActivity.component)

        phone.execute(phone.recognize("وديني إلى الجادرية")!!)
        // Navigation is expected as a navigation URI whose destination is percent-encoded by
        // Uri.encode, Arabic included.
        assertEquals("google.navigation:q=" + Uri.encode("الجادرية"), shadowOf(app).nextStartedActivity.dataString)

        // With no مساءً, 6:45 stays a morning time, so the alarm intent carries hour 6 and minute
        // 45.
        phone.execute(phone.recognize("نبهني الساعة 6:45")!!)
        val alarm = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        // The -1 defaults make a missing extra show as a mismatch rather than as a plausible 0.
        assertEquals(6 to 45, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))

        // No app by that name and no such contact: nothing starts, the reply says so.
        assertEquals("لم أجد تطبيقًا باسم «تيك توك» على هاتفك.", phone.execute(Action(Kind.OPEN_APP, "تيك توك")))
        assertEquals("لم أجد «أحمد» في جهات الاتصال.", phone.execute(Action(Kind.CALL, "أحمد")))
        // The three intents above were already taken, so an empty queue shows that neither failed
        // action started anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun screenTextSkipsPasswordFields() {
        // Builds a leaf node carrying text; only the node made with password = true is marked as a
        // password field.
        fun node(text: String, password: Boolean = false) =
            AccessibilityNodeInfo.obtain().apply { this.text = text; isPassword = password }
        val root = AccessibilityNodeInfo.obtain()
        val form = AccessibilityNodeInfo.obtain().apply { contentDescription = "نموذج الدخول" }
        shadowOf(root).addChild(node("مرحبا"))
        shadowOf(root).addChild(form)
        shadowOf(form).addChild(node("user@example.com"))
        shadowOf(form).addChild(node("s3cret-pass", password = true))
        shadowOf(form).addChild(node("مرحبا"))

        val text = StringBuilder()
        // The expected text lists every text or content description depth first, each followed by
        // a newline. The password node is left out, and the second مرحبا under the form is
        // expected to appear only once. 4000 is the third argument collect is given.
        GalletroAccessibilityService().collect(root, text, 4000)
        assertEquals("مرحبا\nنموذج الدخول\nuser@example.com\n", text.toString())
    }
}
