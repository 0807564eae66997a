/*
 * A counter and a two-way name-to-value map that hand out named HQL parameters.
 */
package alloy.hibernate.hql

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap

class HqlExpressionState {
    var parameterIndex = 0
    val parameters: BiMap<String, Any?> = HashBiMap.create()
}
