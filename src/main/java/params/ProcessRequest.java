/*
 * An immutable pair of image params and process params. RequestBuilder reads only the scenario
 * from it, and imageParams may be null.
 */
package params;

import com.ralnevio.documentreader.api.ProcessParams;

/**
 * One recognition request: the image's params (none for images sent to the server) and the process params.
 */
public class ProcessRequest {

    public final ImageParams imageParams;
    public final ProcessParams processParams;

    public ProcessRequest(ImageParams imageParams, ProcessParams processParams) {
        this.imageParams = imageParams;
        this.processParams = processParams;
    }
}
