/*
 * Holds the string constants for the keyboard's stored settings: a NAME, the KEY_ names, two voice
 * profile file names, a separator and three defaults. Nothing here reads or writes storage.
 * Changing a key's string value means that data saved under the old string is no longer found
 * under that key.
 */
package com.zalnetro.android.core

object ZalnetroPrefs {
    const val NAME = "zalnetro_keyboard"
    const val KEY_BACKEND_URL = "backend_url"
    const val KEY_BACKEND_DEVICE_IDENTIFIER = "backend_device_identifier"
    const val KEY_BACKEND_DEVICE_ID = "backend_device_id"
    const val KEY_BACKEND_TOKEN = "backend_token"
    const val KEY_BACKEND_EMAIL = "backend_email"
    const val KEY_BACKEND_ENABLED = "backend_enabled"
    const val KEY_SECURE_MODE = "secure_mode"
    const val KEY_DEFAULT_MODE = "default_mode"
    const val KEY_SELECTED_MODE = "selected_mode"
    const val KEY_OUTPUT_LANGUAGE = "output_language"
    const val KEY_SPOKEN_LANGUAGE = "spoken_language"
    const val KEY_VOCABULARY = "vocabulary"
    const val KEY_CORRECTIONS = "corrections"
    const val KEY_SNIPPETS = "snippets"
    const val KEY_RECENT_TEXTS = "recent_texts"
    const val KEY_PENDING_RECOVERY_DIR = "pending_recovery_dir"
    const val KEY_PENDING_RECOVERY_SUMMARY = "pending_recovery_summary"
    const val KEY_ACTIVE_PROCESSING_DIR = "active_processing_dir"
    const val KEY_ACTIVE_PROCESSING_STARTED_AT = "active_processing_started_at"
    const val KEY_LATEST_IMPORT_OUTPUT_PATH = "latest_import_output_path"
    const val KEY_LATEST_IMPORT_SUMMARY = "latest_import_summary"
    const val KEY_LAST_KEYBOARD_STATUS = "last_keyboard_status"
    const val KEY_OPENAI_API_KEY = "openai_api_key"
    const val KEY_VOICE_FOCUS = "voice_focus"
    const val KEY_VOICE_FOCUS_PROMPT_DISMISSED = "voice_focus_prompt_dismissed"
    const val KEY_VOICE_PROFILE_SYNC = "voice_profile_sync"
    const val KEY_VOICE_PROFILE_SLOT = "voice_profile_slot"
    const val KEY_PERSONALIZATION_SYNC = "personalization_sync"
    const val KEY_STYLE_PROFILE = "style_profile"
    const val KEY_MODE_INDEX = "mode_index"
    const val KEY_KEYBOARD_POTATO_SIDE = "keyboard_potato_side"
    const val KEY_KEYBOARD_OPENING_SCREEN = "keyboard_opening_screen"
    const val KEY_WHISPER_MODE = "whisper_mode"
    const val KEY_FAVORITE_MODES = "favorite_modes"
    /**
     * These two fixed file names differ only in their trailing number, and nothing here ties
     * either one to a slot value.
     */
    const val VOICE_PROFILE_FILE = "zalnetro-voice-lock-reference-1.m4a"
    const val VOICE_PROFILE_FILE_2 = "zalnetro-voice-lock-reference-2.m4a"
    /**
     * Written as a Unicode escape because the character is not printable.
     */
    const val RECENT_SEPARATOR = "\u001E"
    /**
     * These are defaults for the backend URL and for the spoken and output languages, and nothing
     * here checks stored values against them.
     */
    const val DEFAULT_BACKEND_URL = "https://backend.example"
    const val DEFAULT_SPOKEN_LANGUAGE = "auto"
    const val DEFAULT_OUTPUT_LANGUAGE = "same"
}
