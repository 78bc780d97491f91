/*
 * Process-wide holder for one Cognito caching credentials provider and its region. Both fields are
 * static, so each initialize call replaces the provider for every caller of INSTANCE.
 * getCredentialsProvider returns null until initialize has run once.
 */
package app.kvs;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * CognitoのIDプールへのアクセスに必要な認証プロバイダを保持するための入れ物
 * - CognitoCachingCredentialsProviderとregionのInstanceを１つずつ保持する
 */
public final class KvsCredentialsHolder {

    public static final KvsCredentialsHolder INSTANCE = new KvsCredentialsHolder();

    private static CognitoCachingCredentialsProvider credentialsProvider;

    private static Regions region = Regions.DEFAULT_REGION;

    private KvsCredentialsHolder() { }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void initialize(
        final Context context,
        final AwsKvsRepository awsKvsRepository,
        final String region,
        final String identityId
    ) {
        // Regions.fromName throws for an unknown name before either field is assigned, so the
        // previous provider stays in place.
        Regions regions = Regions.fromName(region);
        KvsCredentialsHolder.region = regions;

        // The account id is passed as null, and the identityId argument goes into the provider's
        // pool-id parameter.
        DeveloperIdentityProvider credentialsProvider = new DeveloperIdentityProvider(null, identityId, regions, awsKvsRepository);
        KvsCredentialsHolder.credentialsProvider = new CognitoCachingCredentialsProvider(context, credentialsProvider, KvsCredentialsHolder.region);

    }
}
