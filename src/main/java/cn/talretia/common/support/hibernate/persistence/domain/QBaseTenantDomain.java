/*
 * Querydsl path type for BaseTenantDomain, adding a tenantId string to the audit and id properties
 * of BaseDomain. The inherited paths are copied from an embedded QBaseDomain created on this same
 * path. As a result, a filter such as
 * baseTenantDomain.tenantId.eq(t).and(baseTenantDomain.version.gt(0)) refers to a single variable.
 */
package cn.talretia.common.support.hibernate.persistence.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * QBaseTenantDomain is a Querydsl query type for BaseTenantDomain
 */
public class QBaseTenantDomain extends EntityPathBase<BaseTenantDomain<?, ? extends Serializable>> {

    private static final long serialVersionUID = 1927534579L;

    public static final QBaseTenantDomain baseTenantDomain = new QBaseTenantDomain("baseTenantDomain");

    /**
     * Declared before the inherited fields that copy from it; moving it lower would leave _super
     * null when they initialize and fail with a NullPointerException.
     */
    public final QBaseDomain _super = new QBaseDomain(this);

    //inherited
    public final SimplePath<Object> createdBy = _super.createdBy;

    //inherited
    public final DateTimePath<LocalDateTime> createTime = _super.createTime;

    //inherited
    public final SimplePath<java.io.Serializable> id = _super.id;

    public final StringPath tenantId = createString("tenantId");

    //inherited
    public final SimplePath<Object> updateBy = _super.updateBy;

    //inherited
    public final DateTimePath<LocalDateTime> updateTime = _super.updateTime;

    //inherited
    public final NumberPath<Integer> version = _super.version;

    public QBaseTenantDomain(String variable) {
        super((Class) BaseTenantDomain.class, PathMetadataFactory.forVariable(variable));
    }

    public QBaseTenantDomain(Path<? extends BaseTenantDomain> path) {
        // Taking the type from the given path keeps the concrete entity class when a subclass
        // query type passes itself in.
        super((Class) path.getType(), path.getMetadata());
    }

    public QBaseTenantDomain(PathMetadata metadata) {
        super((Class) BaseTenantDomain.class, metadata);
    }

}
