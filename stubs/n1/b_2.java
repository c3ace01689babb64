// Stand-in for the request settings that rewrite a playlist URI: authority, query parameters, and URIs
// that replace a track's URI.
package n1;

import android.net.Uri;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    public String authority;
    public Map<String, String> queryParameters = new HashMap<>();
    public ImmutableMap<String, Uri> uriOverrides = ImmutableMap.of();
}
