package jp.co.draratro.promobile.zero;

/**
 * Raw resource ids. Refer to them by field name, not by numeric value.
 */
public final class R$raw {
  public static final int awsconfiguration = 2131689472;

  public static final int license_info = 2131689473;

  public static final int sony_eula = 2131689474;

  private R$raw() {
  }
}
