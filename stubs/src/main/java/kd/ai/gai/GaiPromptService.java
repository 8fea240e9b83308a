// Stand-in for the generative-answer application (gai): runs a prompt (gai_prompt row) on its
// variables. It has no language model: the answer is the prompt's content with each "${name}"
// replaced by the variable of that name.
package kd.ai.gai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiPromptService {

    /**
     * {"status": true, "data": answer}, or {"status": false, "errorCode": "ai.gai.10009",
     * "message": ...} when the prompt does not exist.
     */
    public Map<String, Object> syncCall(long promptId, Map<String, Object> variables) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "content",
                new QFilter[]{new QFilter("id", "=", promptId)});
        if (prompt == null) {
            result.put("status", false);
            result.put("errorCode", "ai.gai.10009");
            result.put("message", "prompt " + promptId + " does not exist");
            return result;
        }
        String answer = prompt.getString("content");
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            answer = answer.replace("${" + variable.getKey() + "}", String.valueOf(variable.getValue()));
        }
        result.put("status", true);
        result.put("data", answer);
        return result;
    }
}
