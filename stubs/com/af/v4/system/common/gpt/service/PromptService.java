// Stand-in for the framework's prompt service: empty, only handed to the logics.
package com.af.v4.system.common.gpt.service;

import org.springframework.stereotype.Service;

@Service
public class PromptService {
}
