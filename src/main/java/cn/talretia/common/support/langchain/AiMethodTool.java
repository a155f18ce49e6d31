package cn.talretia.common.support.langchain;

/**
 * 大模型方法工具
 * 基类：声明方法，大模型可以调用
 */
public abstract class AiMethodTool {

}
