package model.label;

/**
 * Result of a sign-out: a LabelItem carries the failure message, LogoutSuccess marks success.
 */
public abstract class AuthEvent {
}
