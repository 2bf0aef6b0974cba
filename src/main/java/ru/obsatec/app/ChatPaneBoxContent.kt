/*
 * Draws one channel's chat pane: a header, an optional strip of pinned messages, the message list,
 * a reply banner, optional sticker, emoji and action panels, and a composer. The layout is picked
 * from the width that BoxWithConstraints reports. At 460dp or more the pane gets an inset rounded
 * card, extra header buttons and a three-row composer; narrower panes get a compact mobile
 * composer instead. The class keeps no state of its own: the panel flags, the thread root, the
 * selected message and the pending call kind are MutableState values passed in and shared with the
 * caller. Actions go to the controller or start activity result launchers, and none of their
 * results are read here.
 */
package ru.obsatec.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every dependency comes in through the constructor, so the only way to call into this class is
 * `invoke`, which must run inside a BoxWithConstraints content block because it reads `maxWidth`.
 */
internal class ChatPaneBoxContent(
    private val pinnedMessages: List<MessageDto>,
    private val listState: LazyListState,
    private val messages: List<MessageDto>,
    private val state: ObsatecUiState,
    private val controller: ObsatecController,
    private val threadReplyCounts: Map<String, Int>,
    private val threadRoot: MutableState<MessageDto?>,
    private val selectedMessage: MutableState<MessageDto?>,
    private val stickerPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showStickerPicker: MutableState<Boolean>,
    private val showEmojiPicker: MutableState<Boolean>,
    private val showMobileActions: MutableState<Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val voicePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showBack: Boolean,
    private val channel: ChannelDto,
    private val callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val canManageChannel: Boolean,
    private val pendingCallVideo: MutableState<Boolean>,
    private val showChannelSettings: MutableState<Boolean>,
    private val currentUserId: String,
    private val showPollComposer: MutableState<Boolean>,
) {
    // Because this is an `operator fun invoke`, an instance can be called like a composable
    // function, for example `content(this)` from inside BoxWithConstraints, with the constraints
    // scope passed explicitly.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Wide panes get an inset rounded card, header buttons and a desktop-style composer.
        val wide = boxScope.maxWidth >= 460.dp
        // For maxWidth 500dp, wide is true, which gives an inset of 10dp, corners of 28dp, side
        // padding of 16dp and chip gaps of 6dp. For 400dp the values are 0dp, 0dp, 12dp and 8dp.
        val paneInset = if (wide) 10.dp else 0.dp
        val paneShape = RoundedCornerShape(if (wide) 28.dp else 0.dp)
        val horizontalPad = if (wide) 16.dp else 12.dp
        val gap = if (wide) 6.dp else 8.dp
        // Padding comes before clip, so the inset lies outside the rounded card. Background comes
        // after clip, so the fill follows the rounded shape rather than the full rectangle.
        Column(
            Modifier
                .fillMaxSize()
                .padding(paneInset)
                .clip(paneShape)
                .background(IosBackground),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                // The header is one fixed 74dp Box whose children are aligned start, center and
                // end, so they can overlap. The title column's width cap is what keeps it clear of
                // the side buttons.
                Box(Modifier.fillMaxWidth().height(74.dp)) {
                    if (showBack) {
                        // Shadow is applied before clip so that it is drawn around the circle and
                        // not cut off. Clickable is last, so the touch area is exactly the 56dp
                        // circle.
                        Box(
                            Modifier
                                .align(Alignment.CenterStart)
                                .size(56.dp)
                                .shadow(12.dp, CircleShape)
                                .clip(CircleShape)
                                .background(IosCard)
                                .clickable(onClick = controller::closeChannel),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_ios_back),
                                contentDescription = "Назад",
                                modifier = Modifier.size(30.dp),
                                tint = IosText,
                            )
                            // Its word under the placeholder icon, as on the other icon buttons.
                            Text("Назад", color = IosText, fontSize = 9.sp, lineHeight = 11.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp))
                        }
                    }
                    // The cap is 240dp when wide and 136dp when narrow. A longer channel name is
                    // cut to one line with an ellipsis.
                    Column(
                        Modifier
                            .align(Alignment.Center)
                            .widthIn(max = if (wide) 240.dp else 136.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The title is resolved from the channel, the current user id held in
                        // state and the user list from the latest snapshot.
                        Text(
                            displayName(channel, state.currentUserId, state.snapshot.users),
                            color = IosText,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            channelSubtitle(channel, state),
                            color = IosMuted,
                            fontSize = 13.sp,
                        )
                    }
                    Row(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .shadow(14.dp, RoundedCornerShape(28.dp))
                            .clip(RoundedCornerShape(28.dp))
                            .background(IosCard)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Audio and video call buttons appear only for channels of type "DM" or
                        // "PRIVATE". For any other type, the header card holds just the settings
                        // button.
                        if (channel.type == "DM" || channel.type == "PRIVATE") {
                            // This call differs from the video button's call only in its final
                            // `false` argument. The permission launcher and pendingCallVideo are
                            // handed to startCallWithPermissions together.
                            IosHeaderIconButton(R.drawable.ic_ios_phone, "Аудиозвонок") { startCallWithPermissions(controller, callPermissionLauncher, context, pendingCallVideo, false) }
                            IosHeaderIconButton(R.drawable.ic_ios_video, "Видеозвонок") { startCallWithPermissions(controller, callPermissionLauncher, context, pendingCallVideo, true) }
                        }
                        // The settings button is always shown, but it is blue and enabled only
                        // when canManageChannel is true and the channel is not a DM. A DM is
                        // therefore greyed out even for a user who can manage it.
                        IosHeaderIconButton(R.drawable.ic_ios_more, "Настройки", tint = if (canManageChannel && channel.type != "DM") IosBlue else IosMuted, enabled = canManageChannel && channel.type != "DM") { showChannelSettings.value = true }
                    }
                }
                // Only wide panes get this horizontally scrollable row of text buttons under the
                // header.
                if (wide) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = controller::openChannelInfo,
                            modifier = Modifier.height(42.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            // This label compares channel.ownerId with the constructor's
                            // currentUserId, not with state.currentUserId, which the title uses.
                            Text(if (channel.ownerId == currentUserId) "Мой канал" else "О канале")
                        }
                        // This uses the same condition as the header settings icon, so both entry
                        // points set showChannelSettings under the same rule.
                        if (canManageChannel && channel.type != "DM") {
                            OutlinedButton(
                                onClick = { showChannelSettings.value = true },
                                modifier = Modifier.height(42.dp),
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                Text("Настройки")
                            }
                        }
                    }
                }
            }
            if (pinnedMessages.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFFFFAEB))
                        .padding(10.dp),
                ) {
                    Text("Закреплено", color = Color(0xFFB54708), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // At most the first two pinned messages are listed. Tapping one stores it in
                    // selectedMessage, the same state that message items receive.
                    pinnedMessages.take(2).forEach { pinned ->
                        Text(
                            previewText(pinned),
                            color = Color(0xFF7A2E0E),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth().clickable { selectedMessage.value = pinned }.padding(top = 4.dp),
                        )
                    }
                }
            }
            // `weight(1f)` gives the list all the height left over after the header, banners,
            // panels and composer, which keeps the composer at the bottom.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(IosBackground)
                    .padding(horizontal = horizontalPad, vertical = if (wide) 6.dp else 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by message id, so item state stays attached when messages are
                // inserted or reordered. LazyColumn throws if two messages share an id.
                items(messages.size, key = { index -> messages[index].id }) { index ->
                    chatPaneMessageItem(messages[index], state, controller, threadReplyCounts, wide, threadRoot, selectedMessage)
                }
            }
            // The reply banner appears only while state.replyingToMessage is non-null. Its Cancel
            // button calls controller.cancelReply, and this class never clears that field itself.
            state.replyingToMessage?.let { replyTarget ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFEEF4FF))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Ответ", color = Color(0xFF2457D6), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(previewText(replyTarget), color = Color(0xFF344054), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    TextButton(onClick = controller::cancelReply) {
                        Text("Отмена")
                    }
                }
            }
            if (showStickerPicker.value) {
                StickerPickerRow(
                    stickers = state.snapshot.customStickers,
                    serverUrl = state.serverUrl,
                    enabled = !state.sending,
                    onUploadSticker = { stickerPicker.launch(arrayOf("image/*")) },
                    onSendSticker = { sticker ->
                        controller.sendSticker(sticker)
                        showStickerPicker.value = false
                    },
                )
            }
            if (showEmojiPicker.value) {
                // Emoji are always appended to the end of the draft, not inserted at the cursor.
                // With a draft of "ok", one tap gives "ok" followed by that emoji.
                IosEmojiPicker(
                    enabled = !state.sending,
                    onEmoji = { emoji -> controller.setMessageDraft(state.messageDraft + emoji) },
                    onClose = { showEmojiPicker.value = false },
                )
            }
            // The action tray is drawn only on narrow panes. If the pane widens while
            // showMobileActions is true, the tray disappears but the flag stays set and returns if
            // the pane narrows again.
            if (showMobileActions.value && !wide) {
                // Every tray action first clears showMobileActions and then does its work, so the
                // tray closes before any picker opens.
                IosMobileActionTray(
                    enabled = !state.sending,
                    onPhoto = { showMobileActions.value = false; photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onVideo = { showMobileActions.value = false; videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                    onFile = { showMobileActions.value = false; filePicker.launch(arrayOf("*/*")) },
                    onPoll = { showMobileActions.value = false; showPollComposer.value = true },
                    onPaste = { showMobileActions.value = false; pasteFromClipboard(state, context, controller) },
                    onSticker = { showMobileActions.value = false; showStickerPicker.value = true },
                )
            }
            // The wide composer is stacked in three rows: utility chips, attachment chips, then
            // the text field with its send button.
            if (wide) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = horizontalPad, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The Clear chip shows the current draft length, for example "Очистить (5)"
                    // for "hello". Neither chip in this row is disabled while sending.
                    AssistChip(onClick = controller::clearMessageDraft, label = { Text("Очистить (${state.messageDraft.length})") })
                    // Only this chip's label reflects the sending state. The chip stays clickable
                    // and always calls controller.refresh.
                    AssistChip(onClick = controller::refresh, label = { Text(if (state.sending) "Отправка…" else "Обновить") })
                }
                // The attachment chips scroll horizontally so they stay usable when the pane is
                // only just over 460dp.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = horizontalPad, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ComposerActionChip("+", enabled = !state.sending, modifier = Modifier.width(54.dp), compact = true, onClick = { filePicker.launch(arrayOf("*/*")) })
                    Spacer(Modifier.width(gap))
                    ComposerActionChip("Фото", enabled = !state.sending, compact = true, onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                    Spacer(Modifier.width(gap))
                    ComposerActionChip("Видео", enabled = !state.sending, compact = true, onClick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) })
                    Spacer(Modifier.width(gap))
                    // On wide panes the sticker chip toggles the panel, whereas the mobile tray's
                    // sticker action can only open it.
                    ComposerActionChip("Стикер", enabled = !state.sending, compact = true, onClick = { showStickerPicker.value = !showStickerPicker.value })
                    Spacer(Modifier.width(gap))
                    ComposerActionChip("Опрос", enabled = !state.sending, compact = true, onClick = { showPollComposer.value = true })
                    Spacer(Modifier.width(gap))
                    ComposerActionChip("Вставить", enabled = !state.sending, compact = true, onClick = { pasteFromClipboard(state, context, controller) })
                    Spacer(Modifier.width(gap))
                    // The chip's label and active highlight follow state.recordingVoice. The
                    // toggle helper gets the voice permission launcher so it can ask for the
                    // microphone before recording starts.
                    ComposerActionChip(if (state.recordingVoice) "Стоп" else "Голос", enabled = !state.sending, accent = true, active = state.recordingVoice, compact = true, onClick = { toggleVoiceRecordingWithPermissions(state, controller, context, voicePermissionLauncher) })
                    Spacer(Modifier.width(gap))
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = horizontalPad, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The field grows from one to five lines, and each edit goes straight to
                    // controller.setMessageDraft, so state.messageDraft is the only copy of the
                    // text.
                    OutlinedTextField(
                        value = state.messageDraft,
                        onValueChange = controller::setMessageDraft,
                        modifier = Modifier.weight(1f),
                        label = { Text("Сообщение") },
                        maxLines = 5,
                        minLines = 1,
                        shape = RoundedCornerShape(20.dp),
                        colors = obsatecTextFieldColors(),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Send is enabled only when the draft has a non-whitespace character and no
                    // send is running. A draft of "   " leaves the button disabled.
                    Button(
                        onClick = controller::sendMessage,
                        enabled = state.messageDraft.isNotBlank() && !state.sending,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF086CFF)),
                        modifier = Modifier.height(52.dp),
                    ) { Text(if (state.sending) "…" else "Отправить") }
                }
            } else {
                // On narrow panes the callbacks keep the emoji panel and the action tray
                // exclusive: opening either one closes the other and the sticker panel. Attach,
                // photo and voice close the emoji panel and the tray but leave the sticker panel
                // as it is. Unlike the wide Send button, onSend is passed without a blank-draft
                // check; only the sending flag goes along.
                IosMobileComposer(
                    value = state.messageDraft,
                    sending = state.sending,
                    recording = state.recordingVoice,
                    onValueChange = controller::setMessageDraft,
                    onAttach = {
                        showEmojiPicker.value = false
                        showMobileActions.value = false
                        filePicker.launch(arrayOf("*/*"))
                    },
                    onEmoji = {
                        showEmojiPicker.value = !showEmojiPicker.value
                        showMobileActions.value = false
                        showStickerPicker.value = false
                    },
                    onPhoto = {
                        showEmojiPicker.value = false
                        showMobileActions.value = false
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onVoice = {
                        showEmojiPicker.value = false
                        showMobileActions.value = false
                        toggleVoiceRecordingWithPermissions(state, controller, context, voicePermissionLauncher)
                    },
                    onMore = {
                        showMobileActions.value = !showMobileActions.value
                        showEmojiPicker.value = false
                        showStickerPicker.value = false
                    },
                    onSend = controller::sendMessage,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}
