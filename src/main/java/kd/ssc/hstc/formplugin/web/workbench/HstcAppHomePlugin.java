/*
 * Drives the task operations home page, a portal grid whose layout scheme depends on the source
 * custom parameter and on the user's rights. preOpenForm cancels opening when a source is given
 * and the user lacks the matching right. afterCreateNewData picks a default shared-service org,
 * chooses one of two portal schemes, may open a custom home tab, and loads the scheme into the
 * grid. Org and user-group changes write their values into the page cache, which holds the state
 * shared across calls, and then refresh the grid. Refreshes are refused while no current scheme is
 * cached.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.hstc.business.service.HstcLicenseService;
import kd.ssc.hstc.business.task.AppHomeService;
import kd.ssc.hstc.business.task.PermService;
import kd.ssc.hstc.business.task.ShareAuthService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 任务运营首页
 *
 *
 */
public class HstcAppHomePlugin extends GridContainerPlugin implements BeforeF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(HstcAppHomePlugin.class);

	/**
	 * 组织字段
	 */
	private static final String SSCID = "sscid";
	/**
	 * 用户组字段
	 */
	private static final String USERGROUP = "usergroup";
	/**
	 * 刷新按钮
	 */
	private static final String REFRESHBTN = "refreshbtn";
	/**
	 * 来源参数
	 */
	private static final String SOURCE = "source";
	/**
	 * 管理员首页
	 */
	private static final String SOURCE_BIZADMIN = "bizadmin";

	/**
	 * 定制首页-动态
	 */
	private static final String SOURCE_BIZ = "biz";

	/**
	 * 当前页面缓存
	 */
	private static final String IFSHOW_LEADERHOMEPAGE = "ifShowLeaderHomePage";
	/**
	 * Page-cache key of the scheme currently shown in the grid. In this class it is only read by
	 * the refresh guards and removed on a layout reset.
	 */
	private static final String PGCACHE_CURRENTSCHEME = "pgCache_currentScheme";

	/**
	 * Without a source parameter nothing is checked. Source bizadmin needs the leader home page
	 * right. Any other non-empty source needs at least one SSC where the user holds
	 * hstc_apphomebiz permission.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		FormShowParameter formShowParameter = args.getFormShowParameter();
		String from = formShowParameter.getCustomParam(SOURCE);
		if (!ObjectUtils.isEmpty(from)) {
			// 【表单】定制化首页
			if ("hstc_apphome".equals(formShowParameter.getFormId())) {
				// The hstc_apphome form opens even when a source is given, and it skips the checks
				// below.
				return;
			}
			boolean ifHasNoPagePerm = false;
			if (SOURCE_BIZADMIN.equals(from)) {
				ifHasNoPagePerm = !AppHomeService.getInstance()
						.ifShowLeaderHomePage(RequestContext.getOrCreate().getCurrUserId());
			} else {
				List<Long> orgIdsBiz = PermService.getAllPermSSC(RequestContext.getOrCreate().getCurrUserId(), "hstc",
						"hstc_apphomebiz");
				if (ObjectUtils.isEmpty(orgIdsBiz)) {
					ifHasNoPagePerm = true;
				}
			}
			// 无权限则设置取消
			if (ifHasNoPagePerm) {
				args.setCancel(true);
				args.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "HstcAppHomePlugin_1",
						"ssc-hstc-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * 新建
	 * 新建界面,设置组织、用户组默认值
	 */
	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		long userId = RequestContext.get().getCurrUserId();
		// A user id below 1 means there is no logged-in user, so no default org and no scheme are
		// set.
		if (userId < 1) {
			this.getView().showMessage(ResManager.loadKDString("无法获取当前登陆用户，请联系管理员！",
					"HstcAppHomePlugin_0", "ssc-hstc-formplugin", new Object[] {}));
			return;
		}
		//设置默认组织
		Set<Long> sscIds = ShareAuthService.getInstance().getHRShare("task_task", "hstc");
		// The org is defaulted only while it is still empty (id 0) and the user has shared orgs.
		// It takes whichever id the set yields first, and that id is also cached as text.
		if (getModel().getDataEntity().getLong(SSCID + ".id") == 0L && ObjectUtils.isNotEmpty(sscIds)) {
			Long sscid = sscIds.stream().findFirst().orElse(0L);
			this.getModel().setValue(SSCID, sscid);
			getPageCache().put(SSCID, sscid.toString());
		}
		long schemeId = 0;
		String from = this.getView().getFormShowParameter().getCustomParam(SOURCE);
		// With no source, rights and licences decide. With biz rights and a licence for
		// hstc_apphomebiz, the biz scheme is used and a custom tab opens: the manager tab for
		// leaders, otherwise the dynamic one. Failing that, a leader with a licence for
		// hstc_apphomeadmin gets the leader scheme with user groups. Anyone else gets no scheme.
		if (ObjectUtils.isEmpty(from)) {
			List<Long> orgIdsBiz = PermService.getAllPermSSC(RequestContext.getOrCreate().getCurrUserId(), "hstc",
					"hstc_apphomebiz");
			boolean ifShowLeaderHomePage = AppHomeService.getInstance().ifShowLeaderHomePage(userId);
			if (!ObjectUtils.isEmpty(orgIdsBiz)
					&& HstcLicenseService.getInstance().checkLicenseByBizObj("hstc_apphomebiz")) {
				// This is the same scheme id as the biz source path below. The user-group combo is
				// shown only on the leader paths.
				schemeId = 1950098725946844160L;
				this.getView().setVisible(Boolean.FALSE, USERGROUP);
				if (ifShowLeaderHomePage) {
					this.openCustomHomeTab("hstc_apphomeadmin", "bizadmin");
				} else {
					this.openCustomHomeTab("hstc_apphomebiz", "biz");
				}
			} else if (ifShowLeaderHomePage
					&& HstcLicenseService.getInstance().checkLicenseByBizObj("hstc_apphomeadmin")) {
				schemeId = 1950101676992029696L;
				//设置用户组
				Long orgId = getModel().getDataEntity().getLong(SSCID + ".id");
				// For a non-admin with no user groups, setGroup closes this view and opens the
				// error page.
				setGroup(orgId, userId);
				getPageCache().put(IFSHOW_LEADERHOMEPAGE, String.valueOf(ifShowLeaderHomePage));

			} else {
				this.getView().setVisible(Boolean.FALSE, USERGROUP);
			}
		} else if (SOURCE_BIZADMIN.equals(from)) {
			schemeId = 1950101676992029696L;
			//设置用户组
			Long orgId = getModel().getDataEntity().getLong(SSCID + ".id");
			setGroup(orgId, userId);
			getPageCache().put(IFSHOW_LEADERHOMEPAGE, Boolean.TRUE.toString());

		} else {
			schemeId = 1950098725946844160L;
			this.getView().setVisible(Boolean.FALSE, USERGROUP);
			getPageCache().put(IFSHOW_LEADERHOMEPAGE, Boolean.FALSE.toString());

		}
		//无方案时恢复默认布局
		if (schemeId == 0) {
			long curSchemeId = ObjectUtils.getLongValOfObject(getPageCache().get(PGCACHE_CURRENTSCHEME));
			if (curSchemeId == 1950098725946844160L || curSchemeId == 1950101676992029696L) {
				this.resetGridContainerLayout(null);
				this.showItemOnlyModify();
				getPageCache().remove(PGCACHE_CURRENTSCHEME);
			}
			return;
		}

		// Failures while loading or applying the scheme are only logged, so the page still opens
		// with its current layout.
		try {
			// 加载门户方案
			DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme",
					"id,layout,schemetype,ismultiorg");
			LOGGER.info("TsivpHomePagePlugin.afterBindData schemeObj : {}", schemeObj);
			if (schemeObj != null) {
				this.refreshGridContainer(schemeObj);
			}
		} catch (Throwable throwable) {
			LOGGER.error(throwable);
		}
	}

	/**
	 * Maps the form id to a fixed app menu node, reads that menu from the hstc metadata cache, and
	 * opens it through the portal helper. The menu's own parameters, name, open type and
	 * permission item are passed along. An unknown form id or a missing menu is logged and
	 * ignored, and so are errors while opening.
	 */
	private void openCustomHomeTab(String formId,String source) {
		String checkedNodeID = null;
		if("hstc_apphomebiz".equals(formId)) {
			checkedNodeID = "1950888282946684928";// 任务运营首页-动态
		}else if("hstc_apphomeadmin".equals(formId)){
			checkedNodeID ="1950889396987381760";// 任务运营首页-经理
		}
		if (checkedNodeID == null) {
			LOGGER.info("checkedNodeID==null");
			return;
		}
		try {
			AppMenuInfo menu = AppMetadataCache.getAppMenuInfo("hstc", checkedNodeID);
			if (menu == null) {
				LOGGER.info("menu==null");
				return;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("view", this.getView());
			map.put("formnumber", formId);
			map.put("parametertype", menu.getParamType());
			map.put("parameter", JSONArray.parseObject(menu.getParams()));
			map.put("menuname", menu.getName());
			map.put("openType", menu.getOpenType());
			map.put("permItem", menu.getPermission());
			OpenPageUtils.openApp("hstc", checkedNodeID, map, this.getView());
		} catch (Throwable throwable) {
			LOGGER.error(throwable);
		}
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit sscidEdit = this.getView().getControl(SSCID);
		sscidEdit.addBeforeF7SelectListener(this);
		this.addClickListeners(REFRESHBTN);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof Button) {
			Button btn = (Button) evt.getSource();
			// With no scheme cached, the click is only logged and nothing is refreshed.
			if (REFRESHBTN.equals(btn.getKey())) {
				// 刷新
				if (this.getPageCache().get(PGCACHE_CURRENTSCHEME) == null) {
					LOGGER.info("Cannot Fresh GridContainer");
					return;
				}
				super.clickFreshGridContainer();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// A refresh item with no cached scheme returns before super, so the base handler never
		// sees it. All other items pass through.
		if ("refresh".equals(evt.getItemKey())) {
			if (this.getPageCache().get(PGCACHE_CURRENTSCHEME) == null) {
				LOGGER.info("Cannot Fresh GridContainer");
				return;
			}
		}
		super.itemClick(evt);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		// Limits the org picker to the same shared set that supplies the default org.
		if (SSCID.equals(name)) {
			//增加分享权限
			QFilter qFilter = new QFilter("id", "in", ShareAuthService.getInstance().getHRShare("task_task", "hstc"));
			beforeF7SelectEvent.addCustomQFilter(qFilter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if (SSCID.equals(name)) {
			Long orgId = getModel().getDataEntity().getLong(SSCID + ".id");
			// Changing the org caches it, rebuilds the user groups for the current user on the
			// leader view (the only one that shows them) and refreshes the grid.
			getPageCache().put(SSCID, orgId.toString());
			if (Boolean.parseBoolean(getPageCache().get(IFSHOW_LEADERHOMEPAGE))) {
				setGroup(orgId, RequestContext.getOrCreate().getCurrUserId());
			}
			super.clickFreshGridContainer();
		} else if (USERGROUP.equals(name)) {
			// An emptied group is set back to -1, the unlimited item. This is done inside init so
			// the change does not re-enter this handler. The value is then cached and the grid is
			// refreshed.
			if (ObjectUtils.isEmpty( getModel().getDataEntity().getString(USERGROUP))) {
				this.getModel().beginInit();
				this.getModel().setValue(USERGROUP, "-1");
				this.getModel().endInit();
			}
			getPageCache().put("usergroupid", getModel().getDataEntity().getString(USERGROUP));
			super.clickFreshGridContainer();
		}
	}

	/**
	 * 设置用户组下拉框
	 * 如果不存在用户组，显示 错误页
	 */
	boolean setGroup(Long orgId, Long userId) {
		QFilter qFilter = new QFilter("createorg", "=", orgId);
		boolean isSysAdminAndAllRight = PermService.getInstance().isAdminRole(String.valueOf(orgId), userId,
				new String[] { "HXLFBW8ZGNH", "HXLT47Z1L8S" });
		getPageCache().put("isSysAdminAndAllRight", String.valueOf(isSysAdminAndAllRight));
		if (!isSysAdminAndAllRight) {
			qFilter.and("entryentity.userfield", "=", userId);
			if (AppHomeService.isOpenTeamleader(String.valueOf(orgId))) {
				qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
			}
		}
		DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name",
				new QFilter[] { qFilter });
		IFormView view = this.getView();
		if (!isSysAdminAndAllRight && (groups == null || groups.length == 0)) {
			view.close();
			String caption = ResManager.loadKDString("业务管理员首页", "HstcAppHomePlugin_2",
					"ssc-hstc-formplugin", new Object[] {});
			HstcAppHomePlugin.showForm(view, caption);
			return false;
		}
		Set<Long> groupIdSet = Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toSet());
		String groupIdSetStr = SerializationUtils.toJsonString(groupIdSet);
		getPageCache().put("usergroupidset", groupIdSetStr);
		List<ComboItem> comboItems = getComboItems(groups);
		ComboEdit combo = getControl(USERGROUP);
		if (combo != null) {
			// The list always starts with the unlimited item, so an admin with no groups still
			// gets a combo that holds only -1.
			if (comboItems.size() > 0) {
				combo.setComboItems(comboItems);
				String value = comboItems.get(0).getValue();
				this.getModel().setValue(USERGROUP, value);
				getView().updateView(USERGROUP);
				getPageCache().put("usergroupid", value);
			} else {
				this.getModel().setValue(USERGROUP, "");
				combo.setComboItems(null);
			}
		}
		return true;
	}

	private List<ComboItem> getComboItems(DynamicObject[] items) {
		// Capacity 10 is only the starting size; the list first gets the unlimited item valued -1,
		// then one item per group with its localized name as caption and its id as text.
		List<ComboItem> list = new ArrayList<>(10);

		ComboItem unLimitedItem = new ComboItem();
		unLimitedItem
				.setCaption(new LocaleString(ResManager.loadKDString("不限", "HstcAppHomePlugin_3", "ssc-hstc-formplugin", new Object[] {})));
		unLimitedItem.setValue("-1");
		list.add(unLimitedItem);
		for (DynamicObject item : items) {
			ComboItem citem = new ComboItem();
			citem.setCaption(new LocaleString(item.getLocaleString("name") + ""));
			citem.setValue(item.get("id") + "");
			list.add(citem);
		}
		return list;
	}

	/**
	 * 在新页签中打开错误页
	 */
	public static void showForm(IFormView view, String caption) {
		Map<String, Object> map = new HashMap<>();
		map.put("formId", "task_errorpage");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		// Opens task_errorpage in a new main tab under target key _submitintab_. The caption is
		// set only when it is not null, and setHasRight(true) marks the form as permitted.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submitintab_");
		if (caption != null) {
			showParameter.setCaption(caption);
		}
		showParameter.setHasRight(true);
		view.showForm(showParameter);
	}
}
