/*
 * Parses a Digest-style WWW-Authenticate header value into method, realm, qop, nonce and algorithm
 * by splitting it on commas and matching each piece by substring.
 */
package com.galvitro.lib.http.entity;

import java.util.Arrays;
import java.util.List;

public class WWWAuthenticate {

    private List<String> paramList;
    private String qop;
    private String nonce;
    private String algorithm;
    private String method;
    private String realm;

    public WWWAuthenticate(String authenticate) {
        // Every comma splits, so qop="auth,auth-int" is cut in two and qop becomes auth.
        paramList = Arrays.asList(authenticate.split(","));
        for(String param : paramList) {
            if(param.contains("qop")) {
                qop = parse(param);
            } else if(param.contains("nonce")) {
                nonce = parse(param);
            } else if(param.contains("algorithm")) {
                algorithm = parse(param);
            } else if(param.contains("realm")) {
                // e.g. "Digest realm=\"...\"": the word before "realm" is the auth method
                String[] values = param.split("=");
                for(String value : values) {
                    if(value.contains("realm")) {
                        // For "Digest realm" the tokens are Digest and realm, so method becomes
                        // Digest; a later piece " realm" yields an empty first token and method
                        // becomes the empty string.
                        String[] reamlParse = value.split(" ");
                        for(String v : reamlParse) {
                            if(!v.equals("realm")) {
                                method = v;
                            }
                        }
                    } else {
                        realm = value.replace("\"", "");
                    }
                }
            }
        }
    }

    private String parse(String param) {
        // Limit 2 keeps any '=' inside the value, e.g. nonce="ab==" gives ab==; a piece with no
        // '=' throws ArrayIndexOutOfBoundsException.
        return param.split("=", 2)[1].replace("\"", "");
    }

    public List<String> getParamList() {
        return paramList;
    }

    public String getMethod() {
        return method;
    }

    public String getRealm() {
        return realm;
    }

    public String getQop() { return qop; }

    public String getNonce() {
        return nonce;
    }

    public String getAlgorithm() {
        return algorithm;
    }

}
