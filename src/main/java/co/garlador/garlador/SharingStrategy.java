/*
 * Whether a share sends the media itself or a link to it.
 */
package co.garlador.garlador;

enum SharingStrategy {
    MEDIA, LINK
}
