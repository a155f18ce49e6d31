/*
 * Querydsl path type for GlobalRev, letting revision rows be filtered and sorted with typed
 * expressions over id, updateBy and updateTime. Queries usually start from the shared globalRev
 * instance, and the constructors build further aliases from a variable name, an existing path or
 * raw metadata.
 */
package cn.talretia.common.support.hibernate.envers;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QGlobalRev is a Querydsl query type for GlobalRev
 */
public class QGlobalRev extends EntityPathBase<GlobalRev> {

    private static final long serialVersionUID = 919987570L;

    /**
     * Root alias named globalRev; a self-join needs a second new QGlobalRev with another variable
     * name.
     */
    public static final QGlobalRev globalRev = new QGlobalRev("globalRev");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath updateBy = createString("updateBy");

    public final DateTimePath<LocalDateTime> updateTime = createDateTime("updateTime", LocalDateTime.class);

    public QGlobalRev(String variable) {
        super(GlobalRev.class, PathMetadataFactory.forVariable(variable));
    }

    public QGlobalRev(Path<? extends GlobalRev> path) {
        super(path.getType(), path.getMetadata());
    }

    public QGlobalRev(PathMetadata metadata) {
        super(GlobalRev.class, metadata);
    }

}
