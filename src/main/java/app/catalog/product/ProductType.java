package app.catalog.product;

/**
 * Kind of Sollazo product. The int value travels in the intent extra "productTypeTag"; a value
 * that names no kind, such as the 0 of a missing extra, gives WISProductTypeUnknown, which no
 * product code handles.
 */
public enum ProductType
{
    WISProductTypeUnknown(0),
    WISProductTypeBrochure(1),
    WISProductTypePublication(2);

    private final int value;

    ProductType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static ProductType fromValue(int value)
    {
        for (ProductType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return WISProductTypeUnknown;
    }
}
