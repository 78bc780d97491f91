/*
 * Marks a sign-out that succeeded; it carries no data.
 */
package model.label;

public class LogoutSuccess extends AuthEvent {
}
