package cn.talretia.common.model;

/**
 * Interface that DTOs implement to gain a checkAndThrowErrors hook that takes a check-type class.
 */
public interface ValidatorDto {

    default void checkAndThrowErrors(Class<?> paraCheckType) {
        //TODO 有待扩展
    }
}
