// Stand-in for the host platform: user service handed to permission filters; tells who the current user is.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
