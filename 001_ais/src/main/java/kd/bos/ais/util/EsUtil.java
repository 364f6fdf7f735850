/*
 * Builds an Elasticsearch high-level REST client for one host over plain http. Credentials for any
 * auth scope are attached only when the user name is not blank; otherwise the client is built
 * without a credentials provider.
 */
package kd.bos.ais.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.dataentity.utils.StringUtils;

public class EsUtil {

    public static RestHighLevelClient createRestHighLevelClient(String ip, int port, String userName, String password) {
        RestClientBuilder builder = RestClient.builder(new HttpHost(ip, port, "http"));
        if (!StringUtils.isBlank(userName)) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
            // The callback registers the credentials as the default provider of the underlying
            // HTTP client, so they are offered for every request the client sends.
            builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
        }
        return new RestHighLevelClient(builder);
    }
}
