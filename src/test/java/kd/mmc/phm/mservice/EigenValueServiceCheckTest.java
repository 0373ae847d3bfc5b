/*
 * Checks that eigenCalc and updateProcessData refuse empty input: a blank id gives failure JSON
 * whose message echoes both ids, and an empty process number gives a map with success "0".
 */
package kd.mmc.phm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EigenValueServiceCheckTest {

	@BeforeClass
	public static void boot() {
		TestHost.boot();
	}

	@Test
	public void eigenCalcRefusesBlankIds() {
		// A single space counts as blank, and the message quotes that space back after "id:".
		JSONObject blank = JSON.parseObject(new EigenValueService().eigenCalc(" ", "2"));
		assertFalse(blank.getBooleanValue("success"));
		assertEquals("传入参数为空。 id:  , entryId: 2", blank.getString("message"));
	}

	@Test
	public void updateProcessDataRefusesEmptyProcessNumber() {
		// updateProcessData answers with a map, not JSON, and marks failure with the string "0".
		Map<String, Object> result = new EigenValueService().updateProcessData("", "", "P1", "0");
		assertEquals("0", result.get("success"));
		assertEquals("流程更新失败,流程定义编码为空。", result.get("msg"));
	}
}
