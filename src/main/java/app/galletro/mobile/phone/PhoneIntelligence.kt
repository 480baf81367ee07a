package app.galletro.mobile.phone

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * ذكاء الهاتف: يتعرّف على أوامر الهاتف في كلام المستخدم (افتح تطبيقًا، اتصل، الفلاش، الطريق،
 * المنبّه، قراءة الشاشة) وينفّذها على الجهاز مباشرة بعد منح صلاحيتها، ويقرأ سياق الجهاز.
 */
class PhoneIntelligence(context: Context) {
    private val context = context.applicationContext

    /** A permission-backed ability; the screen reader is the accessibility service, not a permission. */
    enum class Capability(val label: String, val permission: String?) {
        CALL("الاتصال الهاتفي", Manifest.permission.CALL_PHONE),
        CONTACTS("جهات الاتصال", Manifest.permission.READ_CONTACTS),
        FLASHLIGHT("الفلاش (الكاميرا)", Manifest.permission.CAMERA),
        ALARM("المنبّه", "com.android.alarm.permission.SET_ALARM"),
        MICROPHONE("الميكروفون", Manifest.permission.RECORD_AUDIO),
        SCREEN_READER("قراءة الشاشة", null),
    }

    enum class Kind { OPEN_APP, CALL, FLASHLIGHT_ON, FLASHLIGHT_OFF, NAVIGATE, ALARM, READ_SCREEN }

    /** A phone action recognised from the user's words: the app, contact or place in [target], the alarm time in [hour]:[minute]. */
    data class Action(val kind: Kind, val target: String = "", val hour: Int = 0, val minute: Int = 0)

    /** The action these words ask for, or null when they are no phone command (they then go to the model). */
    fun recognize(text: String): Action? {
        // Harakat and tatweel are dropped and Arabic-Indic digits read as ASCII, so «نبّهني الساعة ٧» matches.
        val t = text.trim().trimEnd('.', '!', '?', '؟', '،', ',')
            .replace(Regex("[\u064B-\u0652\u0640]"), "")
            .map { if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("")
            .lowercase(Locale.ROOT)
        PATTERNS.forEach { (kind, regex) ->
            val m = regex.find(t) ?: return@forEach
            val target = m.groupValues.getOrElse(1) { "" }.trim()
            if (kind != Kind.ALARM) return Action(kind, target)
            val minute = m.groupValues[2].toIntOrNull() ?: 0
            var hour = target.toInt()
            if (m.groupValues[3] in PM && hour < 12) hour += 12
            return if (hour < 24 && minute < 60) Action(kind, hour = hour, minute = minute) else null
        }
        return null
    }

    /** The first Capability this action still needs, or null when it can run now. */
    fun missing(action: Action): Capability? = when (action.kind) {
        // A spoken name needs the contacts to find its number; a dialled number does not.
        Kind.CALL -> if (isNumber(action.target)) listOf(Capability.CALL) else listOf(Capability.CALL, Capability.CONTACTS)
        Kind.FLASHLIGHT_ON, Kind.FLASHLIGHT_OFF -> listOf(Capability.FLASHLIGHT)
        Kind.ALARM -> listOf(Capability.ALARM)
        Kind.READ_SCREEN -> listOf(Capability.SCREEN_READER)
        Kind.OPEN_APP, Kind.NAVIGATE -> emptyList()
    }.firstOrNull { !isGranted(it) }

    /** Runs the action through its intent or service; returns the Arabic line saying what was done. */
    fun execute(action: Action): String = try {
        when (action.kind) {
            Kind.OPEN_APP -> openApp(action.target)
            Kind.CALL -> call(action.target)
            Kind.FLASHLIGHT_ON, Kind.FLASHLIGHT_OFF -> torch(action.kind == Kind.FLASHLIGHT_ON)
            Kind.NAVIGATE -> navigate(action.target)
            Kind.ALARM -> {
                start(
                    Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, action.hour)
                        .putExtra(AlarmClock.EXTRA_MINUTES, action.minute)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true),
                )
                String.format(Locale.ROOT, "ضبطت المنبّه على الساعة %02d:%02d.", action.hour, action.minute)
            }
            Kind.READ_SCREEN -> GalletroAccessibilityService.getInstance()
                ?.let { service -> service.readScreenText()?.let { "نص الشاشة:\n$it" } ?: "لا يوجد نص ظاهر على الشاشة." }
                ?: "خدمة قراءة الشاشة لم تتصل بعد."
        }
    } catch (e: Exception) {
        // A revoked permission, a missing app to handle the intent or a busy camera.
        "تعذّر تنفيذ الأمر على هاتفك."
    }

    fun isGranted(cap: Capability): Boolean = cap.permission?.let {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    } ?: GalletroAccessibilityService.isEnabled(context)

    /** What the settings card shows, read from the system services; a value that can't be read is left out. */
    fun deviceContext(): Map<String, String> = buildMap {
        val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
            ?.let { put("battery", it.toString()) }
        put("charging", battery.isCharging.toString())
        runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()?.let {
            put("storageFreeGb", gb(it.availableBytes))
            put("storageTotalGb", gb(it.totalBytes))
        }
        put("clock", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        val network = when {
            caps == null -> "offline"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }
        network?.let { put("network", it) }
        put("cellularExpensive", (network == "cellular" && connectivity.isActiveNetworkMetered).toString())
        val me = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
        put("galletroForeground", (me?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).toString())
        put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    }

    /** The name the user gave this phone, else its model. */
    val deviceName: String
        get() = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    /** Made once per install and kept in the app's preferences. */
    val deviceId: String by lazy {
        val prefs = context.getSharedPreferences("phone", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    private fun openApp(name: String): String {
        val pm = context.packageManager
        val want = listOfNotNull(name, APP_NAMES[name])
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val hit = pm.queryIntentActivities(launcher, 0).firstOrNull { info ->
            val label = info.loadLabel(pm).toString().lowercase(Locale.ROOT)
            want.any { label.contains(it) || info.activityInfo.packageName.contains(it.replace(" ", "")) }
        } ?: return "لم أجد تطبيقًا باسم «$name» على هاتفك."
        start(Intent(launcher).setClassName(hit.activityInfo.packageName, hit.activityInfo.name))
        return "فتحت ${hit.loadLabel(pm)}."
    }

    private fun call(who: String): String {
        val number = if (isNumber(who)) who else context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(who)),
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: return "لم أجد «$who» في جهات الاتصال."
        start(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)))
        return "أتصل بـ$who…"
    }

    private fun torch(on: Boolean): String {
        val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = cameras.cameraIdList.firstOrNull {
            cameras.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return "لا يوجد فلاش في هذا الجهاز."
        cameras.setTorchMode(id, on)
        return if (on) "شغّلت الفلاش." else "أطفأت الفلاش."
    }

    private fun navigate(place: String): String {
        try {
            start(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(place))))
        } catch (e: ActivityNotFoundException) {
            // No Google Maps: any maps app shows the place from a geo: query.
            start(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))))
        }
        return "أفتح الطريق إلى $place…"
    }

    // Started from the application context, so each intent opens its own task.
    private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun isNumber(s: String) = s.replace(Regex("[\\s-]"), "").matches(Regex("\\+?\\d{3,15}"))

    private fun gb(bytes: Long) = String.format(Locale.ROOT, "%.1f", bytes / 1e9)

    private companion object {
        const val A = "[اأإآ]"

        /** Tried in order: the flashlight before "open", so «افتح الفلاش» is no app. */
        val PATTERNS = listOf(
            Kind.READ_SCREEN to Regex(
                "^(?:${A}?قر${A}?\\S*\\s+(?:لي\\s+)?(?:ال)?شاش[ةه]|(?:شو|ماذا|وش)\\s+على\\s+(?:ال)?شاش[ةه]" +
                    "|read\\s+(?:me\\s+)?(?:the\\s+|my\\s+)?screen|what'?s\\s+on\\s+(?:the\\s+|my\\s+)?screen)$",
            ),
            Kind.FLASHLIGHT_OFF to Regex(
                "^(?:(?:${A}?طف\\S*|سكر|${A}غلق|طفي)\\s+(?:ال)?(?:فلاش|كشاف)" +
                    "|turn\\s+off\\s+(?:the\\s+)?(?:flashlight|torch|flash)|(?:turn\\s+)?(?:the\\s+)?(?:flashlight|torch)\\s+off)$",
            ),
            Kind.FLASHLIGHT_ON to Regex(
                "^(?:(?:شغل|ولع|${A}شعل|${A}فتح)\\s+(?:ال)?(?:فلاش|كشاف)" +
                    "|turn\\s+on\\s+(?:the\\s+)?(?:flashlight|torch|flash)|(?:turn\\s+)?(?:the\\s+)?(?:flashlight|torch)\\s+on)$",
            ),
            Kind.CALL to Regex("^(?:${A}تصل\\S*\\s*(?:ب|على|علي)\\s*|كلم\\s+|(?:call|phone|dial)\\s+)(.{1,40})$"),
            Kind.NAVIGATE to Regex(
                "^(?:(?:وديني|ودني|خذني|وصلني)\\s*(?:${A}لى|على|علي|لل|ل)\\s*|(?:navigate|directions|take\\s+me)\\s+to\\s+)(.{1,60})$",
            ),
            Kind.ALARM to Regex(
                "^(?:نبهني|صحيني|(?:${A}?ضبط|حط)\\s+(?:ال)?منبه|set\\s+(?:an\\s+)?alarm|wake\\s+me(?:\\s+up)?)" +
                    "(?:\\s+|على|عل[يى]|(?:ال)?ساع[ةه]|for|at)*(\\d{1,2})(?::(\\d{2}))?\\s*" +
                    "(صباحا|الصبح|ص|مساء|مساءا|المساء|المسا|بالليل|م|am|pm)?$",
            ),
            Kind.OPEN_APP to Regex("^(?:${A}فتح(?:ي|لي)?|شغل\\s+تطبيق|open|launch)\\s+(\\S+(?:\\s+\\S+){0,2})$"),
        )

        val PM = setOf("مساء", "مساءا", "المساء", "المسا", "بالليل", "م", "pm")

        /** Arabic names of common apps whose launcher label is Latin. */
        val APP_NAMES = mapOf(
            "يوتيوب" to "youtube", "واتساب" to "whatsapp", "واتس" to "whatsapp", "كروم" to "chrome",
            "الخرائط" to "maps", "خرائط جوجل" to "maps", "تلغرام" to "telegram", "تيليجرام" to "telegram",
            "انستغرام" to "instagram", "فيسبوك" to "facebook", "الكاميرا" to "camera", "جيميل" to "gmail",
        )
    }
}
