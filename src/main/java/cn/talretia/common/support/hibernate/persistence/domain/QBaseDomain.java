/*
 * Querydsl path type for the generic BaseDomain superclass. It exposes the creator, creation and
 * update times, updater and version, plus the id inherited from BaseIdDomain. That id comes from
 * an embedded QBaseIdDomain built on this same path, so every property renders under one variable.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * QBaseDomain is a Querydsl query type for BaseDomain
 */
public class QBaseDomain extends EntityPathBase<BaseDomain<?, ? extends Serializable>> {

    private static final long serialVersionUID = 225458793L;

    public static final QBaseDomain baseDomain = new QBaseDomain("baseDomain");

    /**
     * Must stay declared above id, because field initializers run in textual order and id reads
     * _super.id. Since it is built from this, it shares this path's metadata, which is already set
     * because super() runs before field initializers.
     */
    public final QBaseIdDomain _super = new QBaseIdDomain(this);

    public final SimplePath<Object> createdBy = createSimple("createdBy", Object.class);

    public final DateTimePath<LocalDateTime> createTime = createDateTime("createTime", LocalDateTime.class);

    //inherited
    public final SimplePath<java.io.Serializable> id = _super.id;

    public final SimplePath<Object> updateBy = createSimple("updateBy", Object.class);

    public final DateTimePath<LocalDateTime> updateTime = createDateTime("updateTime", LocalDateTime.class);

    public final NumberPath<Integer> version = createNumber("version", Integer.class);

    public QBaseDomain(String variable) {
        super((Class) BaseDomain.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseDomain(Path<? extends BaseDomain> path) {
        super((Class) path.getType(), path.getMetadata());
    }

    public QBaseDomain(PathMetadata metadata) {
        super((Class) BaseDomain.class, metadata);
    }

}
