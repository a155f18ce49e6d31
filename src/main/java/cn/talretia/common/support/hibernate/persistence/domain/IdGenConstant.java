/*
 * Pairs each Hibernate identifier strategy name with its generator class, and adds a common
 * generator name, so mappings can refer to both through constants instead of repeated literals.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import cn.talretia.common.support.hibernate.persistence.id.SnowFlakeIdGenerator;

import org.hibernate.generator.Generator;
import org.hibernate.id.Assigned;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.IncrementGenerator;
import org.hibernate.id.SelectGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.id.uuid.UuidGenerator;

public class IdGenConstant {
    public static final String NAME = "ID_GEN";
    public static final String STRATEGY_NATIVE = "native";
    /**
     * Unlike the other entries, native holds the Generator interface itself rather than an
     * implementation class.
     */
    public static final Class<? extends Generator> STRATEGY_NATIVE_CLAZZ = Generator.class;
    public static final String STRATEGY_ASSIGNED = "assigned";
    public static final Class<? extends Generator> STRATEGY_ASSIGNED_CLAZZ = Assigned.class;
    public static final String STRATEGY_UUID2 = "uuid2";
    public static final Class<? extends Generator> STRATEGY_UUID_CLAZZ = UuidGenerator.class;
    public static final String STRATEGY_IDENTITY = "identity";
    public static final Class<? extends Generator> STRATEGY_IDENTITY_CLAZZ = IdentityGenerator.class;
    /**
     * SelectGenerator obtains a database-generated id by re-selecting the inserted row through a
     * unique key.
     */
    public static final String STRATEGY_SELECT = "select";
    public static final Class<? extends Generator> STRATEGY_SELECT_CLAZZ = SelectGenerator.class;
    public static final String STRATEGY_SEQUENCE = "sequence";
    public static final Class<? extends Generator> STRATEGY_SEQUENCE_CLAZZ = SequenceStyleGenerator.class;
    public static final String STRATEGY_INCREMENT = "increment";
    public static final Class<? extends Generator> STRATEGY_INCREMENT_CLAZZ = IncrementGenerator.class;
    public static final String STRATEGY_ENHANCED_TABLE = "enhanced-table";
    public static final Class<? extends Generator> STRATEGY_ENHANCED_TABLE_CLAZZ = TableGenerator.class;
    /**
     * This strategy name is the fully qualified name of SnowFlakeIdGenerator, so it must change
     * together with that class's package or name; the built-in strategies use short names instead.
     */
    public static final String STRATEGY_SNOW_FLAKE = "cn.talretia.common.support.hibernate.persistence.id.SnowFlakeIdGenerator";
    public static final Class<? extends Generator> STRATEGY_SNOW_FLAKE_CLAZZ = SnowFlakeIdGenerator.class;
}
