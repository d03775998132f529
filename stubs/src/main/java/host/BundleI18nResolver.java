/* Stand-in for the host's SAL I18nResolver: reads the plugin's bundle; a key with no text comes back as itself. */
package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class BundleI18nResolver implements I18nResolver {
    private final ResourceBundle bundle;

    public BundleI18nResolver(String bundleName) {
        this.bundle = ResourceBundle.getBundle(bundleName);
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return key != null && bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), (Object[]) arguments) : key;
    }
}
