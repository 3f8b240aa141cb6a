/*
 * Declares one lazily built StringResource per string key of the common strings table, each
 * exposed as an extension property on Res.string that delegates to a private Lazy. Every resource
 * carries an id made of "string:" plus the key, the bare key, and a single ResourceItem with an
 * empty qualifier set that names a byte range in the same strings.commonMain.cvr file. Keys run in
 * alphabetical order and their offsets climb with them. Each record starts one byte after the
 * previous one ends, so no two ranges overlap, and the last one ends at byte 1940. Changing the
 * size of one record means shifting the offset of every record after it.
 */
package cyvinor.composeapp.generated.resources

import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Built once on first access; each item points at one record of the .cvr file by its byte
 * offset and size, and the empty qualifier set makes it the default variant.
 */
private val action_cancelLazy: Lazy<StringResource> = lazy { StringResource("string:action_cancel", "action_cancel",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 0, 29),
    )) }

/**
 * Reading this property forces action_cancelLazy. Kotlin's lazy defaults to synchronized mode, so
 * concurrent first reads still build only one StringResource and later reads return that same
 * instance.
 */
public val Res.string.action_cancel: StringResource by action_cancelLazy

/**
 * Starts at 30 because the record before it covers 29 bytes from offset 0 (0 + 29 = 29), followed
 * by the one-byte gap that recurs between every pair of records here.
 */
private val action_cancel_downloadLazy: Lazy<StringResource> = lazy { StringResource("string:action_cancel_download", "action_cancel_download",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 30, 50),
    )) }

/**
 * A separate key from action_cancel, with its own 50-byte record, so the two texts can differ.
 */
public val Res.string.action_cancel_download: StringResource by action_cancel_downloadLazy

/**
 * 30 + 50 + 1 = 81, the same one-byte gap after action_cancel_download's record.
 */
private val action_closeLazy: Lazy<StringResource> = lazy { StringResource("string:action_close", "action_close",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 81, 28),
    )) }

public val Res.string.action_close: StringResource by action_closeLazy

private val action_keep_goingLazy: Lazy<StringResource> = lazy { StringResource("string:action_keep_going", "action_keep_going",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 110, 41),
    )) }

/**
 * 110 + 41 = 151; the next record opens at 152.
 */
public val Res.string.action_keep_going: StringResource by action_keep_goingLazy

private val action_open_releaseLazy: Lazy<StringResource> = lazy { StringResource("string:action_open_release", "action_open_release",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 152, 51),
    )) }

public val Res.string.action_open_release: StringResource by action_open_releaseLazy

private val action_retryLazy: Lazy<StringResource> = lazy { StringResource("string:action_retry", "action_retry",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 204, 28),
    )) }

/**
 * 204 + 28 = 232, so action_skip begins at 233.
 */
public val Res.string.action_retry: StringResource by action_retryLazy

private val action_skipLazy: Lazy<StringResource> = lazy { StringResource("string:action_skip", "action_skip",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 233, 43),
    )) }

/**
 * action_skip and action_skip_break are distinct keys with separate records at 233 and 277.
 */
public val Res.string.action_skip: StringResource by action_skipLazy

private val action_skip_breakLazy: Lazy<StringResource> = lazy { StringResource("string:action_skip_break", "action_skip_break",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 277, 41),
    )) }

public val Res.string.action_skip_break: StringResource by action_skip_breakLazy

private val action_updateLazy: Lazy<StringResource> = lazy { StringResource("string:action_update", "action_update",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 319, 29),
    )) }

/**
 * 319 + 29 = 348, and begin_focus picks up at 349.
 */
public val Res.string.action_update: StringResource by action_updateLazy

private val begin_focusLazy: Lazy<StringResource> = lazy { StringResource("string:begin_focus", "begin_focus",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 349, 35),
    )) }

public val Res.string.begin_focus: StringResource by begin_focusLazy

/**
 * The plain cancel key is separate from action_cancel at offset 0. The admin password dialog's
 * Cancel button reads this one.
 */
private val cancelLazy: Lazy<StringResource> = lazy { StringResource("string:cancel", "cancel",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 385, 22),
    )) }

public val Res.string.cancel: StringResource by cancelLazy

private val dismissLazy: Lazy<StringResource> = lazy { StringResource("string:dismiss", "dismiss",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 408, 27),
    )) }

public val Res.string.dismiss: StringResource by dismissLazy

/**
 * The admin password dialog shows this text only while its error flag is set, directly under the
 * password field.
 */
private val incorrect_passwordLazy: Lazy<StringResource> = lazy { StringResource("string:incorrect_password", "incorrect_password",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 436, 50),
    )) }

public val Res.string.incorrect_password: StringResource by incorrect_passwordLazy

/**
 * At 14 bytes, ok has the smallest record in the table. The admin password dialog's OK button
 * reads it through stringResource.
 */
private val okLazy: Lazy<StringResource> = lazy { StringResource("string:ok", "ok",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 487, 14),
    )) }

public val Res.string.ok: StringResource by okLazy

/**
 * Used as the label of the admin password field. 502 + 28 = 530, so the next record starts at 531.
 */
private val passwordLazy: Lazy<StringResource> = lazy { StringResource("string:password", "password",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 502, 28),
    )) }

public val Res.string.password: StringResource by passwordLazy

private val update_availableLazy: Lazy<StringResource> = lazy { StringResource("string:update_available", "update_available",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 531, 60),
    )) }

public val Res.string.update_available: StringResource by update_availableLazy

/**
 * 531 + 60 = 591, so this 115-byte record spans 592 through 706.
 */
private val update_cancel_download_bodyLazy: Lazy<StringResource> = lazy { StringResource("string:update_cancel_download_body", "update_cancel_download_body",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 592, 115),
    )) }

public val Res.string.update_cancel_download_body: StringResource by update_cancel_download_bodyLazy

private val update_cancel_download_titleLazy: Lazy<StringResource> = lazy { StringResource("string:update_cancel_download_title", "update_cancel_download_title",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 708, 64),
    )) }

public val Res.string.update_cancel_download_title: StringResource by update_cancel_download_titleLazy

private val update_downloading_bodyLazy: Lazy<StringResource> = lazy { StringResource("string:update_downloading_body", "update_downloading_body",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 773, 67),
    )) }

public val Res.string.update_downloading_body: StringResource by update_downloading_bodyLazy

private val update_downloading_titleLazy: Lazy<StringResource> = lazy { StringResource("string:update_downloading_title", "update_downloading_title",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 841, 56),
    )) }

public val Res.string.update_downloading_title: StringResource by update_downloading_titleLazy

/**
 * 841 + 56 = 897; this record begins at 898.
 */
private val update_fail_download_failedLazy: Lazy<StringResource> = lazy { StringResource("string:update_fail_download_failed", "update_fail_download_failed",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 898, 83),
    )) }

public val Res.string.update_fail_download_failed: StringResource by update_fail_download_failedLazy

private val update_fail_signatureLazy: Lazy<StringResource> = lazy { StringResource("string:update_fail_signature", "update_fail_signature",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 982, 93),
    )) }

public val Res.string.update_fail_signature: StringResource by update_fail_signatureLazy

/**
 * 982 + 93 = 1075, placing this record at 1076.
 */
private val update_fail_spawnLazy: Lazy<StringResource> = lazy { StringResource("string:update_fail_spawn", "update_fail_spawn",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1076, 73),
    )) }

public val Res.string.update_fail_spawn: StringResource by update_fail_spawnLazy

/**
 * 1076 + 73 = 1149; this 108-byte record runs from 1150 through 1257.
 */
private val update_fail_unsupported_platformLazy: Lazy<StringResource> = lazy { StringResource("string:update_fail_unsupported_platform", "update_fail_unsupported_platform",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1150, 108),
    )) }

public val Res.string.update_fail_unsupported_platform: StringResource by update_fail_unsupported_platformLazy

private val update_failed_install_unchangedLazy: Lazy<StringResource> = lazy { StringResource("string:update_failed_install_unchanged", "update_failed_install_unchanged",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1259, 99),
    )) }

public val Res.string.update_failed_install_unchanged: StringResource by update_failed_install_unchangedLazy

private val update_failed_titleLazy: Lazy<StringResource> = lazy { StringResource("string:update_failed_title", "update_failed_title",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1359, 47),
    )) }

public val Res.string.update_failed_title: StringResource by update_failed_titleLazy

/**
 * The largest record here: 138 bytes from 1407 through 1544. The next key starts at 1546.
 */
private val update_failed_unsupported_followupLazy: Lazy<StringResource> = lazy { StringResource("string:update_failed_unsupported_followup", "update_failed_unsupported_followup",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1407, 138),
    )) }

public val Res.string.update_failed_unsupported_followup: StringResource by update_failed_unsupported_followupLazy

private val update_installing_bodyLazy: Lazy<StringResource> = lazy { StringResource("string:update_installing_body", "update_installing_body",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1546, 106),
    )) }

public val Res.string.update_installing_body: StringResource by update_installing_bodyLazy

/**
 * 1546 + 106 = 1652, so the installing title sits at 1653.
 */
private val update_installing_titleLazy: Lazy<StringResource> = lazy { StringResource("string:update_installing_title", "update_installing_title",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1653, 55),
    )) }

public val Res.string.update_installing_title: StringResource by update_installing_titleLazy

/**
 * 1653 + 55 = 1708; the prompt body begins at 1709.
 */
private val update_prompt_bodyLazy: Lazy<StringResource> = lazy { StringResource("string:update_prompt_body", "update_prompt_body",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1709, 102),
    )) }

public val Res.string.update_prompt_body: StringResource by update_prompt_bodyLazy

private val update_verifying_bodyLazy: Lazy<StringResource> = lazy { StringResource("string:update_verifying_body", "update_verifying_body",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1812, 73),
    )) }

public val Res.string.update_verifying_body: StringResource by update_verifying_bodyLazy

/**
 * The last key alphabetically and the last record: it starts at 1812 + 73 + 1 = 1886 and ends at
 * 1886 + 54 = 1940.
 */
private val update_verifying_titleLazy: Lazy<StringResource> = lazy { StringResource("string:update_verifying_title", "update_verifying_title",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/values/strings.commonMain.cvr", 1886, 54),
    )) }

/**
 * Like every property in this table, this one only delegates. The cvr file is not read until the
 * StringResource is resolved elsewhere.
 */
public val Res.string.update_verifying_title: StringResource by update_verifying_titleLazy
