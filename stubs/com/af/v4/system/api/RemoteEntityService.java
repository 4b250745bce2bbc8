// Stand-in for the framework's remote entity client: empty, injected into LogicService and never called.
package com.af.v4.system.api;

import org.springframework.stereotype.Component;

@Component
public class RemoteEntityService {
}
