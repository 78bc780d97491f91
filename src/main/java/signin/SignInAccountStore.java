/*
 * Reads the default signed-in Google account from a private preferences file, through a lazily
 * created process-wide singleton. The stored account id is read under a fixed key, then the
 * serialized account under a key built from that id is read and parsed. A missing value or a parse
 * failure yields null.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import y2.o_2;

public class SignInAccountStore {
   private static final Lock instanceLock = new ReentrantLock();
   private static SignInAccountStore instance;
   private final Lock prefsLock = new ReentrantLock();
   private final SharedPreferences prefs;

   private SignInAccountStore(Context context) {
      // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }

   @RecentlyNonNull
   public static SignInAccountStore getInstance(@RecentlyNonNull Context context) {
      o_2.h(context);
      Lock lock = instanceLock;
      lock.lock();

      SignInAccountStore store;
      try {
         if (instance == null) {
            // The application context is kept instead of the caller's context. The first call
            // decides which preferences file is used.
            instance = new SignInAccountStore(context.getApplicationContext());
         }

         store = instance;
      } finally {
         instanceLock.unlock();
      }

      return store;
   }

   /**
    * An empty or null id returns null without touching the preferences. Otherwise the JSON stored
    * under googleSignInAccount:<id> is parsed, and a JSONException also ends as null.
    */
   private final GoogleSignInAccount loadAccount(String value) {
      if (TextUtils.isEmpty(value)) {
         return null;
      } else {
         value = this.readString(buildKey("googleSignInAccount", value));
         if (value != null) {
            try {
               GoogleSignInAccount account = GoogleSignInAccount.n(value);
               return account;
            } catch (JSONException e) {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Joins prefix and id with a colon: for example, prefix googleSignInAccount and id 123 give
    * googleSignInAccount:123.
    */
   private static String buildKey(String prefix, String id) {
      int prefixLength = String.valueOf(prefix).length();
      int idLength = String.valueOf(id).length();
      StringBuilder builder = new StringBuilder(prefixLength + 1 + idLength);
      builder.append(prefix);
      builder.append(":");
      builder.append(id);
      return builder.toString();
   }

   private final String readString(String key) {
      this.prefsLock.lock();

      String value;
      try {
         value = this.prefs.getString(key, (String)null);
      } finally {
         this.prefsLock.unlock();
      }

      return value;
   }

   @RecentlyNullable
   public GoogleSignInAccount getDefaultAccount() {
      String accountId = this.readString("defaultGoogleSignInAccount");
      return this.loadAccount(accountId);
   }
}
