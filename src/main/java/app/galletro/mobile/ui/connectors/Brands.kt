package app.galletro.mobile.ui.connectors

import androidx.compose.ui.graphics.Color

/** Integration id -> monogram letter and brand colour. */
private val BRANDS = mapOf(
    "openai" to Brand("O", Color(0xFF10A37F)),      // OpenAI green
    "gemini" to Brand("G", Color(0xFF4285F4)),      // Google blue
    "claude" to Brand("C", Color(0xFFD97757)),      // Anthropic clay
    "deepseek" to Brand("D", Color(0xFF4D6BFE)),    // DeepSeek blue
    "qwen" to Brand("Q", Color(0xFF6E56CF)),        // Qwen purple
    "groq" to Brand("G", Color(0xFFF55036)),        // Groq orange-red
    "mistral" to Brand("M", Color(0xFFFF7000)),     // Mistral orange
    "xai" to Brand("X", Color(0xFF111111)),         // xAI black
    "openrouter" to Brand("R", Color(0xFF6467F2)),  // OpenRouter indigo
    "ollama" to Brand("L", Color(0xFF7A7A78)),      // Ollama grey
    "azure" to Brand("A", Color(0xFF0078D4)),       // Azure blue
    "elevenlabs" to Brand("E", Color(0xFF6B5BD2)),  // ElevenLabs violet
    "deepgram" to Brand("D", Color(0xFF13EF93)),    // Deepgram green
    "assemblyai" to Brand("A", Color(0xFF2545F5)),  // AssemblyAI blue
    "cartesia" to Brand("C", Color(0xFF00B3A4)),    // Cartesia teal
    "runway" to Brand("R", Color(0xFF111111)),      // Runway black
    "luma" to Brand("L", Color(0xFF7C3AED)),        // Luma purple
    "heygen" to Brand("H", Color(0xFF3B5BFD)),      // HeyGen blue
    "creatomate" to Brand("C", Color(0xFF2F6BFF)),  // Creatomate blue
    "shotstack" to Brand("S", Color(0xFF1FB6FF)),   // Shotstack blue
    "trello" to Brand("T", Color(0xFF0079BF)),      // Trello blue
    "clickup" to Brand("C", Color(0xFF7B68EE)),     // ClickUp violet
    "asana" to Brand("A", Color(0xFFF06A6A)),       // Asana coral
    "jira" to Brand("J", Color(0xFF0052CC)),        // Jira blue
    "paypal" to Brand("P", Color(0xFF003087)),      // PayPal navy
    "shopify" to Brand("S", Color(0xFF95BF47)),     // Shopify green
    "woocommerce" to Brand("W", Color(0xFF7F54B3)), // WooCommerce purple
    "wordpress" to Brand("W", Color(0xFF21759B)),   // WordPress teal
    "dropbox" to Brand("D", Color(0xFF0061FF)),     // Dropbox blue
    "onedrive" to Brand("O", Color(0xFF0364B8)),    // OneDrive blue
    "aws" to Brand("A", Color(0xFFFF9900)),         // AWS orange
    "firebase" to Brand("F", Color(0xFFFFCA28)),    // Firebase amber
    "facebook" to Brand("F", Color(0xFF1877F2)),    // Meta blue
    "instagram" to Brand("I", Color(0xFFE1306C)),   // Instagram pink
    "messenger" to Brand("M", Color(0xFF00B2FF)),   // Messenger blue
    "whatsapp" to Brand("W", Color(0xFF25D366)),    // WhatsApp green
    "telegram" to Brand("T", Color(0xFF229ED9)),    // Telegram blue
    "youtube" to Brand("Y", Color(0xFFFF0000)),     // YouTube red
    "x" to Brand("X", Color(0xFF111111)),           // X black
    "linkedin" to Brand("in", Color(0xFF0A66C2)),   // LinkedIn blue
    "tiktok" to Brand("T", Color(0xFF010101)),      // TikTok black
    "snapchat" to Brand("S", Color(0xFFFFFC00)),    // Snapchat yellow
    "google" to Brand("G", Color(0xFF4285F4)),      // Google blue
    "gmail" to Brand("M", Color(0xFFEA4335)),       // Gmail red
    "gdrive" to Brand("D", Color(0xFF0F9D58)),      // Drive green
    "gcalendar" to Brand("C", Color(0xFF4285F4)),   // Calendar blue
    "gdocs" to Brand("D", Color(0xFF4285F4)),       // Docs blue
    "gsheets" to Brand("S", Color(0xFF0F9D58)),     // Sheets green
    "slack" to Brand("S", Color(0xFF4A154B)),       // Slack purple
    "discord" to Brand("D", Color(0xFF5865F2)),     // Discord blurple
    "notion" to Brand("N", Color(0xFF111111)),      // Notion black
    "github" to Brand("G", Color(0xFF24292F)),      // GitHub black
    "stripe" to Brand("S", Color(0xFF635BFF)),      // Stripe violet
    "zapier" to Brand("Z", Color(0xFFFF4F00)),      // Zapier orange
    "hubspot" to Brand("H", Color(0xFFFF7A59)),     // HubSpot orange
    "mailchimp" to Brand("M", Color(0xFFFFE01B)),   // Mailchimp yellow
)

/**
 * Lookup lowercases the id, so "OpenAI" and "openai" give the same brand; the name is used only
 * when the id has no entry.
 */
fun brandOf(id: String, name: String): Brand =
    BRANDS[id.lowercase()] ?: Brand(
        letter = name.trim().take(1).ifBlank { "•" }.uppercase(),
        color = Color(0xFF8A8A85),  // neutral grey for unbranded services
    )
