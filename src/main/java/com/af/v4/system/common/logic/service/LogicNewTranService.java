package com.af.v4.system.common.logic.service;

import org.springframework.stereotype.Service;

/**
 * 逻辑引擎新事务服务
 */
@Service
public class LogicNewTranService {
}
