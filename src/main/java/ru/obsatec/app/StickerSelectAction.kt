/*
 * Binds one sticker to its selection callback as a no-argument action.
 */
package ru.obsatec.app

private class StickerSelectAction(
    private val onSticker: (CustomStickerDto) -> Unit,
    private val sticker: CustomStickerDto
) : Function0<Unit> {
    override fun invoke() = onSticker(sticker)
}
