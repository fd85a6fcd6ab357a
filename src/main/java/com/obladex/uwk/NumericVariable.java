package com.obladex.uwk;

/**
 * The class represents the variable containing a numeric value (integer or floating point)
 */
public class NumericVariable extends SimpleVariable {
	/**
	 * Cleared only for Float and Double. While it is set, validate truncates candidates to long
	 * before the range check.
	 */
	private boolean m_IsInteger = true;

	private Number m_MinValue;

	private Number m_MaxValue;

	/**
	 * Default bounds come from the boxed type of the initial value. Only Byte, Short, Integer,
	 * Float and Double are accepted; Long and any other Number type throw.
	 */
	public NumericVariable(Number value) {
		super(value);
		if (value == null) {
			// super(value) has already run with the null value, since the super call must come
			// first.
			throw new InvalidValueException(
					"null is not a number");
		} else if (value instanceof Byte) {
			m_MinValue = Byte.MIN_VALUE;
			m_MaxValue = Byte.MAX_VALUE;
		} else if (value instanceof Short) {
			m_MinValue = Short.MIN_VALUE;
			m_MaxValue = Short.MAX_VALUE;
		} else if (value instanceof Integer) {
			m_MinValue = Integer.MIN_VALUE;
			m_MaxValue = Integer.MAX_VALUE;
		} else if (value instanceof Float) {
			// Float.MIN_VALUE is the smallest positive float, so the lowest finite value is
			// -MAX_VALUE. The same holds for Double below.
			m_MinValue = -Float.MAX_VALUE;
			m_MaxValue = Float.MAX_VALUE;
			m_IsInteger = false;
		} else if (value instanceof Double) {
			m_MinValue = -Double.MAX_VALUE;
			m_MaxValue = Double.MAX_VALUE;
			m_IsInteger = false;
		} else {
			throw new InvalidValueException("Value of type"
					+ value.getClass().getSimpleName() + " is not supported ");
		}
	}

	

	/**
	 * Replaces the type's default bounds. A null bound turns off that side of the check in
	 * validate, and the initial value is not checked against the new bounds.
	 */
	public NumericVariable(Number value, Number minValue, Number maxValue) {
		this(value);
		m_MinValue = minValue;
		m_MaxValue = maxValue;
	}



	/**
	 * @return the minValue
	 */
	public Number getMinValue() {
		return m_MinValue;
	}

	/**
	 * @return the maxValue
	 */
	public Number getMaxValue() {
		return m_MaxValue;
	}

	@Override
	public void validate(Object newValue) {
		super.validate(newValue);
		if (! (newValue instanceof Number)) {
			throw new InvalidValueException("Value " + newValue + " is not number");
		}
		double doubleValue;

		if (m_IsInteger) {
			try {
				// longValue() truncates toward zero, so with a maximum of 10 a candidate of 10.7 is
				// checked as 10 and passes.
				doubleValue = ((Number)newValue).longValue();
			} catch (Exception e) {
				throw new InvalidValueException("Value " + newValue + " is not integer ");
			}
		} else {
			doubleValue = ((Number)newValue).doubleValue();
		}
		// Compared as double so that the bounds and the candidate may be different Number types.
		if ((getMinValue() != null) && (doubleValue < getMinValue().doubleValue())) {
			throw new InvalidValueException("Value "
					+ newValue
					+ " is too small, minimum allowed is "
					+ getMinValue());
		} else if ((getMaxValue() != null) && (doubleValue > getMaxValue().doubleValue())) {
			throw new InvalidValueException("Value "
					+ newValue
					+ " is too large, maximum allowed is "
					+ getMaxValue());
		} // else value is OK
	}

	public byte byteValue() {
		return ((Number) getValue()).byteValue();
	}

	public short shortValue() {
		return ((Number) getValue()).shortValue();
	}

	public int intValue() {
		return ((Number) getValue()).intValue();
	}

	public long longValue() {
		return ((Number) getValue()).longValue();
	}

	public float floatValue() {
		return ((Number) getValue()).floatValue();
	}

	public double doubleValue() {
		return ((Number) getValue()).doubleValue();
	}

}
