package kd.ssc.hstc.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * Asks the generative-answer service (app gai) to run a prompt (gai_prompt) on a question.
 */
public class GptService {

    private static final Log LOGGER = LogFactory.getLog(GptService.class);

    private static final GptService INSTANCE = new GptService();

    public static GptService getInstance() {
        return INSTANCE;
    }

    /**
     * The answer of the prompt to the input, which may carry "<sup>...</sup>" citation marks; the
     * service's error code (e.g. "ai.gai.10009") when it gives no answer. The params are further
     * prompt variables beside "input". Called from the pages' worker threads; keeps no state.
     */
    @SuppressWarnings("unchecked")
    public String getSyncGPTResult(long promptId, String input, Map<String, Object> params) {
        Map<String, Object> variables = new HashMap<>(params);
        variables.put("input", input);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPromptService", "syncCall", promptId, variables);
        if (ObjectUtils.getBooleanValOfObject(result.get("status"))) {
            return ObjectUtils.getStringValOfObject(result.get("data"));
        }
        LOGGER.info("gpt gave no answer, promptId:{}, errorCode:{}, message:{}", promptId, result.get("errorCode"),
                result.get("message"));
        return ObjectUtils.getStringValOfObject(result.get("errorCode"));
    }
}
