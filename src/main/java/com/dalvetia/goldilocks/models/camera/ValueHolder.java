/*
 * Holds a mutable value together with a boolean flag; the one-argument constructor leaves the flag
 * false.
 */
package com.dalvetia.goldilocks.models.camera;

public class ValueHolder<T>
{
    private T value;
    private boolean flag;

    public ValueHolder(T value, boolean flag)
    {
        setValue(value);
        setFlag(flag);
    }

    public ValueHolder(T value)
    {
        this(value, false);
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }
}
