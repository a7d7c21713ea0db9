// Stand-in for the MTop SDK's request description: API name, version and its two flags.
package mtopsdk.mtop.domain;

public class MtopRequest {

    private String apiName;
    private String version;
    private boolean needEcode;
    private boolean needSession;

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNeedEcode(boolean needEcode) {
        this.needEcode = needEcode;
    }

    public void setNeedSession(boolean needSession) {
        this.needSession = needSession;
    }
}
