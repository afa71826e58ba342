// Stand-in for the platform API, written from this project's callers: the published parameter object of an
// application; its id is the fparamid of the application's rows in t_bas_sysparameter.
package kd.bos.entity.param;

public class ParamPublishObject {
    private final String id;

    public ParamPublishObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
