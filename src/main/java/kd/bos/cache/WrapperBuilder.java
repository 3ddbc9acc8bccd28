/*
 * Builds a chain of cache decorators. When the class loads, it looks up each named WrapperCreator
 * extension and keeps those that exist. wrapper() then passes a cache through every creator that
 * supports the region, and each one wraps the result of the one before.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extension.ExtensionFactory;
import kd.bos.util.SafeLogUtils;

public class WrapperBuilder {

    private static String[] wrapperNames = { "bigkeywarpper" };
    private static List<WrapperCreator> builders = new ArrayList<>(2);
    static {
        // A failure while loading extensions is only logged, and builders keeps whatever was added
        // before it. wrapper() then returns caches unchanged or only partly wrapped.
        try {
            ExtensionFactory<WrapperCreator> spiFactory = ExtensionFactory
                    .getExtensionFacotry(WrapperCreator.class);
            for (String wrapperName : wrapperNames) {
                if (spiFactory.existsExtension(wrapperName)) {
                    builders.add(spiFactory.getExtension(wrapperName));
                }
            }
        } catch (Throwable e) {
            SafeLogUtils.error(WrapperBuilder.class, "init wrapper error", e);
        }
    }

    public static DistributeSessionlessCache wrapper(String region,
            DistributeSessionlessCache distributeSessionlessCache) {
        // Creators are applied in wrapperNames order. With none loaded, the input cache is
        // returned as is.
        for (WrapperCreator wrapperBuilder : builders) {
            if (wrapperBuilder.isSupport(region)) {
                distributeSessionlessCache = wrapperBuilder.wrapper(region, distributeSessionlessCache);
            }
        }
        return distributeSessionlessCache;
    }

    public interface WrapperCreator {

        boolean isSupport(String region);

        DistributeSessionlessCache wrapper(String region, DistributeSessionlessCache cache);
    }

}
