/*
 * Names five menu actions: page back or forward, open the souls or graveyard view, and close.
 */
package me.aldato.hardcoreSoulShrines.service

enum class MenuAction {
    PREVIOUS_PAGE,
    NEXT_PAGE,
    OPEN_SOULS,
    OPEN_GRAVEYARD,
    CLOSE
}
