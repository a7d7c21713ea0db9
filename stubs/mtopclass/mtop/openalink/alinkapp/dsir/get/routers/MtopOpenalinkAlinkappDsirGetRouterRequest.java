// Stand-in for the generated MTop request class of mtop.openalink.alinkapp.dsir.get.router
// (the router config of one bizCode): the routers request's fields plus the bizCode.
package mtopclass.mtop.openalink.alinkapp.dsir.get.routers;

public class MtopOpenalinkAlinkappDsirGetRouterRequest extends MtopOpenalinkAlinkappDsirGetRoutersRequest {

    @Override
    public String getApiName() {
        return "mtop.openalink.alinkapp.dsir.get.router";
    }

    public void setBizCode(String bizCode) {
        getParams().put("bizCode", bizCode);
    }
}
