package media.flv;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.flv.b_2;

import extractor.ContainerExtractor;
import extractor.ContainerExtractorFactories;
import extractor.ContainerExtractorFactory;

import java.util.Map;

public final class FlvExtractorFactory implements ContainerExtractorFactory {
    @Override
    public final ContainerExtractor[] createExtractors() {
        return b_2.b();
    }

    @Override
    public ContainerExtractor[] createExtractors(Uri uri, Map map) {
        // Delegates the URI-and-map variant to the shared helper, passing this factory as the
        // source.
        return ContainerExtractorFactories.createForUri(this, uri, map);
    }
}
