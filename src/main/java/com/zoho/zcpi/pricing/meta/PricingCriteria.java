/*
 * Holds a plan or limit criteria as a list of components parsed from comma-separated strings, plus
 * a custom flag and a Long value that callers apply once the criteria holds. A "period" component
 * keeps one token, matched against a plan period's store pay period. Any other component keeps
 * three tokens: a numeric left key naming the input, an operator, and a right number to compare
 * against. getCriteriaFieldMap groups the left keys by field so callers know which input values
 * the criteria needs.
 */
package com.zoho.zcpi.pricing.meta;

import com.zoho.zcpi.pricing.constants.PricingConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gets the criteria list, criteria value for specific component and checks
 * whether criteria is satisfied or not.
 */
public class PricingCriteria {

	boolean customcriteria = false;
	List<CriteriaComponent> basedOnCriteriaList;
	Long value = 0L;

	public PricingCriteria(boolean customcriteria, Long value) {
		basedOnCriteriaList = new ArrayList<CriteriaComponent>();
		this.value = value;
		this.customcriteria = customcriteria;
	}

	public boolean isCustomCriteria() {
		return customcriteria;
	}

	public Map<String, List<Integer>> getCriteriaFieldMap() {
		Map<String, List<Integer>> criteriaFieldMap = new HashMap<String, List<Integer>>();
		for (CriteriaComponent cc : basedOnCriteriaList) {
			// Left keys are parsed as ints, so each component read here must carry a numeric left
			// key.
			int leftFieldKey = Integer.parseInt(cc.getLeftValue());
			if (!criteriaFieldMap.containsKey(cc.getField())) {
				criteriaFieldMap.put(cc.getField(), new ArrayList<Integer>());
			}
			// Duplicate keys are skipped: two "addon" components on key 5 give {addon=[5]}.
			if (!criteriaFieldMap.get(cc.getField()).contains(leftFieldKey)) {
				criteriaFieldMap.get(cc.getField()).add(leftFieldKey);
			}
		}
		return criteriaFieldMap;
	}

	public Long getValue() {
		return value;
	}

	public void addComponent(String field, String criteriaString) {
		CriteriaComponent cc = new CriteriaComponent(field, criteriaString);
		basedOnCriteriaList.add(cc);
	}

	public Iterator<CriteriaComponent> getCriteriaItr() {
		return basedOnCriteriaList.iterator();
	}

	public class CriteriaComponent {
		String field;
		String rightValue;
		String relOpertor;
		String leftValue;

		public CriteriaComponent(String field, String criteriaString) {
			this.field = field;
			// Example: "5,-gt,10" gives left "5", operator "-gt", right "10". A non-period string
			// with fewer than three tokens throws ArrayIndexOutOfBoundsException.
			String[] criteriaArr = criteriaString.split(",");
			if ("period".equals(field)) {
				this.rightValue = criteriaArr[0];
			} else {
				this.leftValue = criteriaArr[0];
				this.relOpertor = criteriaArr[1];
				this.rightValue = criteriaArr[2];
			}
		}

		public boolean is(PricingConstants.PlanPeriod pp) {
			// Matches on text, so the right value must be written exactly as the pay period
			// prints.
			return rightValue.equals(pp.getStorePayPeriod() + "");
		}

		public String getField() {
			return field;
		}

		public boolean isCompare(Long value) {
			// The right value must parse as a long. With right "10", value 10 gives true for -eq,
			// -le and -ge, and false for -gt and -lt. An unknown operator gives false.
			Long rightLong = Long.parseLong(rightValue);
			if ("-eq".equals(relOpertor)) {
				return value.equals(rightLong);
			} else if ("-gt".equals(relOpertor)) {
				return value > rightLong;
			} else if ("-lt".equals(relOpertor)) {
				return value < rightLong;
			} else if ("-le".equals(relOpertor)) {
				return value <= rightLong;
			} else if ("-ge".equals(relOpertor)) {
				return value >= rightLong;
			} else {
				return false;
			}
		}

		public String getRightValue() {
			return rightValue;
		}

		public String getRelOpertor() {
			return relOpertor;
		}

		public String getLeftValue() {
			return leftValue;
		}
	}

}
