/*
 * Resolves Event Manager URLs from AppConfig; getApiUrl returns the configured API URL unless it
 * is marked editable, then returns the GlobalDataStore value under Key.EVENT_MANAGER_API_URL, with
 * the configured URL passed alongside.
 */
package app.net;

import app.util.AppConfig;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;

public class ServerUrls {

  public static String getBaseUrl() {
    return AppConfig.getInstance().getEventManagerApiRedirectUri();
  }

  public static String getApiUrl() {
    String apiUrl = AppConfig.getInstance().getEventManagerApiUrl();
    if (!AppConfig.getInstance().isEditableEventManagerApiUrl()) {
      return apiUrl;
    }

    String apiUrlInStore = (String)GlobalDataStore.getGlobalData(
        Key.EVENT_MANAGER_API_URL, apiUrl);

    return apiUrlInStore;
  }

}
