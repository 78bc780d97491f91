/*
 * Seven constants naming app screens, including a NONE value.
 */
package appconfig;

public enum AppScreen {
    EULA,
    CAMERA,
    HOME,
    PLAYER,
    PERMISSION,
    DESTINATION,
    NONE
}
