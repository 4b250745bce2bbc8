// Stand-in for the remote logic client: the remote service is played by this program's own engine.
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class RemoteLogicService {
    private final LogicService logicService;

    public RemoteLogicService(@Lazy LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 调用服务的业务逻辑
     */
    public R<Object> run(String serviceName, String logicName, String params, String source) {
        return R.ok(logicService.run(logicName, params));
    }
}
