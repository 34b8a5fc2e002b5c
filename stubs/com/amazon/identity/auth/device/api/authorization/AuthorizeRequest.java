// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): what is asked for.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;
import java.util.ArrayList;
import java.util.List;

public class AuthorizeRequest {
    public enum GrantType { AUTHORIZATION_CODE }

    public final RequestContext context;
    public final List<Scope> scopes = new ArrayList<>();
    public GrantType grantType;
    public String codeChallenge;
    public String codeChallengeMethod;

    AuthorizeRequest(RequestContext context) {
        this.context = context;
    }

    public static class Builder {
        private final AuthorizeRequest request;

        public Builder(RequestContext context) {
            request = new AuthorizeRequest(context);
        }

        public Builder addScope(Scope scope) {
            request.scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            request.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            request.codeChallenge = codeChallenge;
            request.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return request;
        }
    }
}
