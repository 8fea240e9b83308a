/*
 * Drives a GPT answer panel on a task approval form, using per-bill-type settings read from combo
 * fields of hstc_taskapprove_basehr. When new data is created, the panel is either hidden or its
 * three answer buttons and checkboxes are relabelled, and the first answer is requested. A chain
 * of two client callbacks then fills the text area and prefetches answers for slots 2 and 3 on a
 * shared pool. Button clicks and checkbox changes route through askGPT with the matching input
 * slot. Answers are cached per prompt id, in either the app cache or the page cache, and app-cache
 * entries are dropped when the prompt's modifytime changes.
 */
package kd.ssc.hstc.formplugin.web;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.ssc.hstc.business.service.GptService;
import kd.ssc.hstc.formplugin.web.helper.TaskApproveFormHelper;
import kd.ssc.hstc.util.ControlUtil;
import kd.ssc.hstc.util.ObjectUtils;

public class TaskGptPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaskGptPlugin.class);
    /**
     * The three answer buttons handled in click; gptflexclosebtn is also listened for but is
     * handled on its own branch.
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList("gptbtn1", "gptbtn2", "gptbtn3"));
    /**
     * propertyChanged returns at once for any property whose trimmed name is not one of these
     * three checkboxes.
     */
    private static final Set<String> CHECKBOX_GROUP = new HashSet<>(Arrays.asList("checkboxfield1", "checkboxfield2", "checkboxfield3"));

    /**
     * Static, so every instance of this plugin submits to the same pool, both for the first
     * answer's background request and for the slot 2 and 3 prefetches.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ssc_hstc_TaskGptPlugin", 1, Runtime.getRuntime().availableProcessors() * 6);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The billtype custom parameter selects which combo entries apply, and each later method
        // looks it up again the same way.
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");

        String gptpromtidStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", "gptpromtidcombo", billtype);
        String fromList = TaskApproveFormHelper.getCustomParam(this.getView(), "from");

        // Without a configured prompt id, or when opened with from=admin, the upper split panel is
        // hidden and the method returns before any GPT call or callback is registered.
        if (ObjectUtils.isEmpty(gptpromtidStr) || "admin".equals(fromList)) {
            LOGGER.info("don't need to show GPT-Panel, billtype:{}", billtype);
            final SplitContainer auditContainer = this.getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up, true);
            getPageCache().put("hide-gptpanelap", Boolean.TRUE.toString());
            return;
        }

        // For slots 1 to 3, a non-empty configured label renames both gptbtnN and checkboxfieldN.
        // An empty label leaves the design-time text in place.
        for (int i = 1; i <= 3; i++) {
            String inputcomboKey = "inputcombo" + i;
            String inputStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", inputcomboKey, billtype);
            if (ObjectUtils.isNotEmpty(inputStr)) {
                Map<String, Object> ctrl = Maps.newHashMapWithExpectedSize(2);
                ctrl.put("text", new LocaleString(inputStr));
                this.getView().updateControlMetadata("gptbtn" + i, ctrl);

                Map<String, Object> ctrlCheckBox = Maps.newHashMapWithExpectedSize(2);
                ctrlCheckBox.put("caption", new LocaleString(inputStr));
                this.getView().updateControlMetadata("checkboxfield" + i, ctrlCheckBox);
            }
        }

        // The first answer is asked on the request thread, which alone may change the model and view.
        ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield1", Boolean.TRUE);
        askGPT("inputcombo1", this.getModel().getDataEntity().getString("input1"));
        // When the client answers, clientCallBack runs with set_gpt_answer_first, which continues
        // the chain.
        this.getView().addClientCallBack("set_gpt_answer_first");

        // 延迟2000毫秒
        try {
            Thread.sleep(2000);
        } catch (InterruptedException exception) {
            LOGGER.error(exception);
        }
    }

    public void clientCallBack(ClientCallBackEvent event) {
        if ("set_gpt_answer_first".equals(event.getName())) {
            // Registered before the branch below, so the slot 2 and 3 prefetch is queued whether
            // or not the text area already holds an answer.
            this.getView().addClientCallBack("set_gpt_answer_other");
            // The answer asked in afterCreateNewData is kept; only the loading mask is removed.
            if (ObjectUtils.isNotEmpty(this.getModel().getValue("textareafield"))) {
                ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield1", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexloading"});
                this.getView().updateView("textareafield");

                LOGGER.info("textareafield had value");
                return;
            }

            String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
            String gptpromtidStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", "gptpromtidcombo", billtype);

            // The user's input1 value is used unless inputcombo1 supplies configured text, which
            // then takes precedence.
            String input = this.getModel().getDataEntity().getString("input1");
            String inputcomboKey = "inputcombo1";
            String inputStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", inputcomboKey, billtype);
            if (ObjectUtils.isNotEmpty(inputStr)) {
                input = inputStr;
            }

            // Unlike askGPT, there is no fallback to the gptpromtid field when the combo value is
            // empty.
            long gptpromtid = ObjectUtils.getLongValOfObject(gptpromtidStr);

            String finalInput = input;

            // The service call starts before the cache polling, so both run at once. If a cached
            // answer turns up, the future's result is never read.
            Future<String> future = THREAD_POOL.submit(() -> GptService.getInstance().getSyncGPTResult(gptpromtid, finalInput, new HashMap<>()));

            // The key is the prompt id string concatenated with the input, for example "12" +
            // "Summarize" gives "12Summarize". It must match the key built in askGPT and the
            // prefetch tasks.
            String cacheKey = gptpromtidStr + input;
            String cacheResult = getFromCache(gptpromtid, cacheKey);

            // 等待获取缓存
            for (int i = 0; i < 10 && !ObjectUtils.isNotEmpty(cacheResult); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    LOGGER.error(exception);
                }

                cacheResult = getFromCache(gptpromtid, cacheKey);
            }

            if (ObjectUtils.isNotEmpty(cacheResult)) {
                this.getModel().setValue("textareafield", cacheResult);
                LOGGER.info("use history answer, cacheKey:{}", cacheKey);
            } else {
                String text = null;
                try {
                    // Blocks until the service returns. If it throws, the exception is logged and
                    // text stays null, which leads to the fallback below.
                    text = future.get();
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }

                LOGGER.info("reget text:{}", text);
                // The code ai.gai.10009, null or empty text shows the input itself and caches
                // nothing, so a later request asks the service again.
                if ("ai.gai.10009".equals(text) || text == null || ObjectUtils.isEmpty(text)) {
                    text = input;
                } else {
                    // Strips every <sup>…</sup> fragment before caching, so the cached text and
                    // the displayed text are identical.
                    String regex = "<sup.*?</sup>";
                    text = text.replaceAll(regex, "");

                    saveToCache(gptpromtid, cacheKey, text);
                }

                this.getModel().setValue("textareafield", text);
            }

            // Set without a change event so that propertyChanged does not issue a second request
            // for slot 1.
            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield1", Boolean.TRUE);

            this.getView().setVisible(Boolean.FALSE, new String[]{"flexloading"});
        } else if ("set_gpt_answer_other".equals(event.getName())) {
            String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
            String gptpromtidStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", "gptpromtidcombo", billtype);
            long gptpromtid = ObjectUtils.getLongValOfObject(gptpromtidStr);

            // Only slots 2 and 3 are prefetched, because slot 1 was filled by the first callback.
            for (int i = 2; i <= 3; i++) {
                String key = "inputcombo" + i;
                String inputStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", key, billtype);
                String input = this.getModel().getDataEntity().getString("input" + i);

                if (ObjectUtils.isNotEmpty(inputStr)) {
                    input = inputStr;
                }

                String finalInput = input;
                // Each slot runs on the pool and writes only to the cache, never to the text area.
                // A later click or check of that slot reads the result through askGPT.
                THREAD_POOL.execute(() -> {
                    // GPT先从缓存中取结果
                    String cacheKey = gptpromtidStr + finalInput;
                    // With the app cache enabled, this call may also reset the region if the
                    // prompt changed, returning null and forcing a fresh request.
                    if (getFromCache(gptpromtid, cacheKey) != null) {
                        LOGGER.info("gpt result no change, cacheKey:{}", cacheKey);
                        return;
                    }

                    String text = GptService.getInstance().getSyncGPTResult(gptpromtid, finalInput, new HashMap<>());
                    LOGGER.info("gpt result:{}", text);
                    // Only successful, non-empty answers are stored, so failures are retried on
                    // the next request.
                    if (!"ai.gai.10009".equals(text) && ObjectUtils.isNotEmpty(text)) {
                        String regex = "<sup.*?</sup>";
                        text = text.replaceAll(regex, "");
                        saveToCache(gptpromtid, gptpromtidStr + finalInput, text);
                    }
                });
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // The checkboxes are not listed here because their changes arrive through propertyChanged
        // instead.
        addClickListeners("gptbtn1", "gptbtn2", "gptbtn3", "gptflexclosebtn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("gptflexclosebtn".equals(key)) {
            // Hides the whole flexpanelgpt container, not just the answer text.
            this.getView().setVisible(Boolean.FALSE, "flexpanelgpt");
        } else if (BTN_GROUP.contains(key)) {
            // Slot 1 is the default; gptbtn2 and gptbtn3 switch both the input field and the combo
            // key together.
            String input = this.getModel().getDataEntity().getString("input1");
            String inputcomboKey = "inputcombo1";
            if ("gptbtn2".equals(key)) {
                input = this.getModel().getDataEntity().getString("input2");
                inputcomboKey = "inputcombo2";
            } else if ("gptbtn3".equals(key)) {
                input = this.getModel().getDataEntity().getString("input3");
                inputcomboKey = "inputcombo3";
            }

            askGPT(inputcomboKey, input);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName().trim();
        LOGGER.info("name:{}", name);
        if (!CHECKBOX_GROUP.contains(name)) {
            return;
        }

        // Any change to a checkbox, including clearing it, asks for that slot's answer. The other
        // two are cleared without change events so this method does not run again for them.
        String inputcomboKey = "inputcombo1";
        String input = this.getModel().getDataEntity().getString("input1");
        if ("checkboxfield2".equals(name)) {
            input = this.getModel().getDataEntity().getString("input2");
            inputcomboKey = "inputcombo2";

            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield1", Boolean.FALSE);
            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield3", Boolean.FALSE);
        } else if ("checkboxfield3".equals(name)) {
            input = this.getModel().getDataEntity().getString("input3");
            inputcomboKey = "inputcombo3";

            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield1", Boolean.FALSE);
            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield2", Boolean.FALSE);
        } else {
            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield2", Boolean.FALSE);
            ControlUtil.setValueNoChangedEvent(this.getView(), "checkboxfield3", Boolean.FALSE);
        }

        askGPT(inputcomboKey, input);
    }

    /**
     * Resolves the prompt id and input, returns a cached answer if there is one, and otherwise
     * calls the service synchronously on the current thread and writes textareafield.
     */
    private void askGPT(String inputcomboKey, String input) {
        LOGGER.info("kd.ssc.hstc.formplugin.web.TaskGptPlugin.askGPT 202407261630");

        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        String gptpromtidStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", "gptpromtidcombo", billtype);
        // The prompt id comes from the combo; if that is empty or parses to 0, the data entity's
        // gptpromtid field is used. The cache key below still uses the combo string.
        long gptpromtid = 0L;
        if (ObjectUtils.isNotEmpty(gptpromtidStr)) {
            gptpromtid = ObjectUtils.getLongValOfObject(gptpromtidStr);
        }

        if (gptpromtid == 0) {
            gptpromtid = this.getModel().getDataEntity().getLong("gptpromtid");
        }

        // Configured combo text replaces the input passed in by the caller.
        String inputStr = ControlUtil.getComboPropValueByKey("hstc_taskapprove_basehr", inputcomboKey, billtype);
        if (ObjectUtils.isNotEmpty(inputStr)) {
            input = inputStr;
        }

        // GPT先从缓存中取结果
        String cacheKey = gptpromtidStr + input;
        String cacheResult = getFromCache(gptpromtid, cacheKey);
        if (ObjectUtils.isNotEmpty(cacheResult)) {
            this.getModel().setValue("textareafield", cacheResult);
            LOGGER.info("use history answer, cacheKey:{}", cacheKey);
            return;
        }

        String text = GptService.getInstance().getSyncGPTResult(gptpromtid, input, new HashMap<>());
        LOGGER.info("gpt result:{}", text);
        String regex = "<sup.*?</sup>"; // 非贪婪模式匹配以 <sup 开始，以 </sup> 结束的字符串
        // On failure the input text is displayed instead and nothing is cached.
        if ("ai.gai.10009".equals(text) || ObjectUtils.isEmpty(text)) {
            text = input;
        } else {
            text = text.replaceAll(regex, "");

            saveToCache(gptpromtid, cacheKey, text);
        }

        this.getModel().setValue("textareafield", text);
        // The loading mask is hidden only on this path; a cache hit returns earlier and leaves its
        // visibility unchanged.
        this.getView().setVisible(Boolean.FALSE, "flexloading");
    }

    /**
     * The issaveappcache flag on the current data entity decides the store: a named app-cache
     * region per prompt id, or this page's cache.
     */
    private void saveToCache(long gptpromtid, String key, String value) {
        IAppCache iAppCache = AppCache.get("ssc.hstc.task.gptpromtid_" + gptpromtid);
        if (this.getModel().getDataEntity().getBoolean("issaveappcache")) {
            iAppCache.put(key, value);
        } else {
            this.getPageCache().put(key, value);
        }
    }

    /**
     * Only the app-cache path checks the prompt for changes first; page-cache entries are returned
     * without any staleness check.
     */
    private String getFromCache(long gptpromtid, String key) {
        IAppCache iAppCache = AppCache.get("ssc.hstc.task.gptpromtid_" + gptpromtid);
        if (this.getModel().getDataEntity().getBoolean("issaveappcache")) {
            if (checkAndResetPromptCache(gptpromtid)) {
                return null;
            }

            return iAppCache.get(key, String.class);
        }

        return this.getPageCache().get(key);
    }

    /**
     * Returns true when the region was just reset or the prompt no longer exists, telling
     * getFromCache to report a miss. The last seen modifytime is kept in the same region under
     * "<id>_modifytime".
     */
    private boolean checkAndResetPromptCache(long gptpromtid) {
        try {
            QFilter qFilter = new QFilter("id", "=", gptpromtid);
            DynamicObject promptDy = QueryServiceHelper.queryOne("gai_prompt", "modifytime", new QFilter[]{qFilter});
            if (promptDy == null) {
                return true;
            }

            IAppCache iAppCache = AppCache.get("ssc.hstc.task.gptpromtid_" + gptpromtid);
            String modifytimeKey = gptpromtid + "_modifytime";
            Long modifytimeCache = iAppCache.get(modifytimeKey, Long.class);
            // Example: the cache holds 1000 and the prompt now has 2000, so the region is cleared,
            // 2000 is stored and true is returned; the next call finds a match and returns false.
            // A missing prompt returns true on every call.
            if (modifytimeCache != null && modifytimeCache == promptDy.getDate("modifytime").getTime()) {
                return false;
            }

            // clear() removes both the cached answers and the old timestamp before the new one is
            // written.
            iAppCache.clear();
            long modifytime = promptDy.getDate("modifytime").getTime();
            LOGGER.info("gptpromtid had changed, gptpromtid:{}, modifytimeCache:{}, modifytime:{}", gptpromtid, modifytimeCache, modifytime);
            iAppCache.put(modifytimeKey, modifytime);

            return true;
        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        // If the query or the cache access throws, the error is logged and the cache is read as
        // usual.
        return false;
    }
}
