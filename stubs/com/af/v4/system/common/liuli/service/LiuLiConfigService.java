// Stand-in for the framework's configuration service: empty, only handed to the logics.
package com.af.v4.system.common.liuli.service;

import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {
}
