// Stand-in for the framework's entity service: empty, only handed to the logics.
package com.af.v4.system.common.jpa.service;

import org.springframework.stereotype.Service;

@Service
public class EntityService {
}
