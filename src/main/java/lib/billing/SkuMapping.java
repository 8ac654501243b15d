/*
 * Builds a forward map from product id to lowercased SKU, plus its reverse, from a flat JSON
 * object, e.g. {"g.unlock_all":"Unlock_All"} gives unlock_all both ways.
 */
package lib.billing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuMapping implements SkuMapper {

    protected Map<String, String> forwardMap = new HashMap();
    protected Map<String, String> reverseMap = new HashMap();

    public SkuMapping(String skuMappingJson) throws JSONException {
        JSONObject obj = new JSONObject(skuMappingJson);
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // If two ids map to the same SKU, the key iterated later wins the reverse entry.
            String value = obj.getString(key).toLowerCase();
            forwardMap.put(key, value);
            reverseMap.put(value, key);
        }
    }

    @Override
    public String toSku(String productId) {
        String sku = forwardMap.get(productId);
        // Unmapped ids fall back to their lowercase form, whereas toKey returns unmapped SKUs
        // unchanged.
        if (sku == null) return productId.toLowerCase();
        else return sku;
    }

    @Override
    public String toKey(String sku) {
        String key = reverseMap.get(sku);
        if (key == null) return sku;
        else return key;
    }
}
