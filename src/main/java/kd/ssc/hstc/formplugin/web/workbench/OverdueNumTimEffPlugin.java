/*
 * Reuses the task count and handling-time chart for overdue tasks only. Each style override lets
 * the parent style the axis and series first, then renames and recolours the series. The realtime
 * filter gets an extra condition that expirestate equals the overdue value.
 */
package kd.ssc.hstc.formplugin.web.workbench;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.LineSeries;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.common.ExpireStateEnum;

/**
 * @Description 业务看板-超期任务及处理时效
 * 
 */
public class OverdueNumTimEffPlugin extends TaskNumAndTimeEffPlugin {

	@Override
	public void setAmountYAxisView(Axis taskAmountAxis, BarSeries barSeries) {
		super.setAmountYAxisView(taskAmountAxis, barSeries);
		String amountName = ResManager.loadKDString("超期任务", "OverdueNumTimEffPlugin_0", "ssc-hstc-formplugin", new Object[] {});
		barSeries.setName(amountName);
		barSeries.setColor("#35CFC6");
		// Using the series name as the stack key makes the bars of this series stack together.
		barSeries.setStack(amountName);
	}

	@Override
	public void setEfficiencyYAxisView(Axis efficiencyAxis, LineSeries lineSeries) {
		super.setEfficiencyYAxisView(efficiencyAxis, lineSeries);
		String efficiencyName = ResManager.loadKDString("超期任务处理时效", "OverdueNumTimEffPlugin_1", "ssc-hstc-formplugin", new Object[] {});
		lineSeries.setName(efficiencyName);
		lineSeries.setLineColor("#FF991C");
		lineSeries.setItemColor("#FF991C");
	}

	@Override
	public QFilter setQFilterRealtime(QFilter qFilter) {
		//设置超期任务
		qFilter.and(new QFilter("expirestate", "=", ExpireStateEnum.OVERDUE.getValue()));
		// The caller's filter is changed in place and then returned.
		return qFilter;
	}
}
