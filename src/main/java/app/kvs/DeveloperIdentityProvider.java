/*
 * Supplies Cognito developer-authenticated identities. Each refresh asks the repository for an
 * identity id and token and pushes both into the base provider through update. The constructor
 * seeds identityId with the pool id it was given, so getIdentityId returns that value until a
 * refresh replaces it.
 */
package app.kvs;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

public final class DeveloperIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private final AwsKvsRepository awsKvsRepository;

    public DeveloperIdentityProvider(
        final String accountId,
        final String identityPoolId,
        final Regions region,
        final AwsKvsRepository awsKvsRepository
    ) {
        super(accountId, identityPoolId, region);
        this.awsKvsRepository = awsKvsRepository;

        // IDプールのIDをidentityIdに設定しておく。
        this.identityId = identityPoolId;
    }

    @Override
    public String getProviderName() {
        return  "<Developer_provider_name>";
    }

    @Override
    public String getIdentityId() {
        // With a non-null pool id from the constructor, this branch is skipped until identityId
        // becomes null.
        if (identityId == null) {
            refresh();
        }
        return identityId;
    }

    @Override
    public String refresh() {
        // 保持しているtokenをいったんクリア
        setToken(null);

        AwsKvsRepository.CognitoAuth cognito = awsKvsRepository.fetchCognitoAuth();
        update(cognito.getIdentityId(), cognito.getToken());
        return cognito.getToken();
    }
}
