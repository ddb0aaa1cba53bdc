package com.solrifen.emap.model2;

import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.action.IActionIntervention;

import java.util.Map;

/**
 * 页面的干预类。
 * 
 */
public interface IPageIntervention
		extends IActionIntervention {

	/**
	 * 干预页面获取页面的转向。
	 *
	 * @param forward 页面原来的转向
	 * @param params 页面处理过程中及产生的参数
	 */
	public String interveneForward(String forward,
			Map<String, Object> params, IEmapPage page);

	/**
	 * 干预页面动作使用的model。
	 *
	 * @param original 使用的原model
	 */
	public IEmapModel interveneModel(IEmapModel original,
			IEmapPage.Action action);

	/**
	 * 干预动作的执行。
	 *
	 * @param param 执行动作之前的设置
	 * @param action 要干预的页面动作
	 */
	public Object interveneActionExecute(DaoParam param,
			IEmapPage.Action action);

}
