// Stand-in for the generated MTop request class of mtop.openalink.alinkapp.dsir.get.router
// (the router config of one bizCode): carries the fields the caller sets.
package mtopclass.mtop.openalink.alinkapp.dsir.get.routers;

import com.aliyun.alink.business.mtop.IMTopRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class MtopOpenalinkAlinkappDsirGetRouterRequest implements IMTopRequest {

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    @Override
    public String getApiName() {
        return "mtop.openalink.alinkapp.dsir.get.router";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public void setBizCode(String bizCode) {
        params.put("bizCode", bizCode);
    }

    public void setBonePlatform(String bonePlatform) {
        params.put("bonePlatform", bonePlatform);
    }

    public void setAppVersion(String appVersion) {
        params.put("appVersion", appVersion);
    }

    public void setBoneEnv(String boneEnv) {
        params.put("boneEnv", boneEnv);
    }

    public void setRnVersion(String rnVersion) {
        params.put("rnVersion", rnVersion);
    }

    public void setBoneAppKey(String boneAppKey) {
        params.put("boneAppKey", boneAppKey);
    }

    public void setBoneVersion(String boneVersion) {
        params.put("boneVersion", boneVersion);
    }

    public void setUserId(String userId) {
        params.put("userId", userId);
    }
}
