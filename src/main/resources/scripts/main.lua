-- Loaded once at start through doResFile('/scripts/main.lua'). The Java side looks up every
-- callback in package['1func'].callbacks on each event; customformats holds the format modules in
-- the order of the "Custom format" chooser.

local VK_BACK_SPACE, VK_DELETE = 8, 127
local VK_0, VK_9 = 48, 57
local VK_A, VK_C, VK_F, VK_S, VK_X, VK_Z = 65, 67, 70, 83, 88, 90

local customformats = {}
local callbacks = {}

-- register text: "x, y, 0xrrggbb"
local function posText(x, y, color)
    return string.format("%d, %d, 0x%06x", x, y, color)
end

local function currentPos()
    local p = _1func:getCurrentPos()
    if p:isUndef() then
        return nil
    end
    return p
end

local function storeRegister(n, p)
    local color = p:getRGB()
    _1func:writeColorRegister(n, p:getX(), p:getY(), color)
    _1func:getTextFieldWithIndex(n):setText(posText(p:getX(), p:getY(), color))
    _1func:setColorLabelColor(n, color)
end

local function clearRegister(n)
    _1func:writeColorRegister(n, -1, -1, -1)
    _1func:getTextFieldWithIndex(n):setText("")
    _1func:clearColorLabelColor(n)
end

local function clearAll()
    for n = 0, 9 do
        clearRegister(n)
    end
    _1func:clearAllExtraColorRegisters()
end

local function selectedFormat()
    return customformats[_1func:getCustomFormatChooser():getSelectedIndex() + 1]
end

local function corner(name)
    if name == "A" then return _1func:getPosA()
    elseif name == "S" then return _1func:getPosS()
    elseif name == "X" then return _1func:getPosX()
    elseif name == "C" then return _1func:getPosC()
    end
end

local function moveToRegister(n)
    local r = _1func:readColorRegister(n)
    if not r:isUndef() then
        _1func:moveTo(r:getX(), r:getY())
    end
end

local function copyRegisterColor(n)
    local r = _1func:readColorRegister(n)
    if not r:isUndef() then
        writePasteboard(string.format("0x%06x", r:getRGB()))
    end
end

local function isDeleteKey(e)
    local k = e:getKeyCode()
    return k == VK_DELETE or k == VK_BACK_SPACE
end

function callbacks.onMouseTrack(e)
    local p = currentPos()
    if p then
        local text = posText(p:getX(), p:getY(), p:getRGB())
        _1func:setZoomInfoText(text)
        _1func:setImageStatusTips(string.format("X: %d  Y: %d  RGB: 0x%06x (%d, %d, %d)",
            p:getX(), p:getY(), p:getRGB(), p:getR(), p:getG(), p:getB()))
    end
end

function callbacks.onKeyPressed(e, isMac)
    if e:isControlDown() or e:isMetaDown() or e:isAltDown() then
        return
    end
    local k = e:getKeyCode()
    local shift = e:isShiftDown()
    if k >= VK_0 and k <= VK_9 then
        local n = k - VK_0
        if shift then
            clearRegister(n)
        else
            local p = currentPos()
            if p then
                storeRegister(n, p)
            end
        end
    elseif k == VK_Z and not shift then
        clearAll()
    elseif k == VK_F and not shift then
        callbacks.onMakeScriptsButtonClick()
    elseif k == VK_A or k == VK_S or k == VK_X or k == VK_C then
        local name = string.char(k)
        if shift then
            local c = corner(name)
            _1func:moveTo(c:getX(), c:getY())
        else
            local p = currentPos()
            if p then
                _1func["setPos" .. name .. "XY"](_1func, p:getX(), p:getY())
            end
        end
    end
end

function callbacks.onKeyReleased(e)
end

function callbacks.onMouseClicked(e)
    local p = currentPos()
    if e:getClickCount() == 2 and p then
        local row = _1func:getExtraColorRegistersCount()
        _1func:setExtraPosColorsRegisterText(row, posText(p:getX(), p:getY(), p:getRGB()))
        _1func:writeColorRegister(11 + row, p:getX(), p:getY(), p:getRGB())
    end
end

function callbacks.onClearButtonClick(n)
    if n == 10 then
        clearAll()
    elseif n >= 0 and n <= 9 then
        clearRegister(n)
    end
end

function callbacks.onTextFieldDoubleClick(n)
    writePasteboard(_1func:getTextFieldWithIndex(n):getText())
end

function callbacks.onExtraPosColorFieldDoubleClick(n)
    local text = _1func:getExtraPosColorsRegisterText(n - 11)
    if text then
        writePasteboard(text)
    end
end

callbacks.onColorLabelClick = copyRegisterColor
callbacks.onExtraColorLabelClick = copyRegisterColor
callbacks.onColorLabelDoubleClick = moveToRegister
callbacks.onExtraColorLabelDoubleClick = moveToRegister

function callbacks.onTextFieldKeyPressed(e, n)
    if isDeleteKey(e) then
        clearRegister(n)
    end
end

function callbacks.onExtraPosColorFieldKeyPressed(e, n)
    if isDeleteKey(e) then
        _1func:writeColorRegister(n, -1, -1, -1)
    end
end

function callbacks.onASXCButtonClick(name)
    local c = corner(name)
    writePasteboard(string.format("%d, %d", c:getX(), c:getY()))
end

function callbacks.onConfButtonClick()
    local fmt = selectedFormat()
    if fmt then
        fmt.config()
    end
end

function callbacks.onMakeScriptsButtonClick()
    local fmt = selectedFormat()
    if not fmt then
        return
    end
    local points = {}
    local function add(n)
        local r = _1func:readColorRegister(n)
        if not r:isUndef() then
            points[#points + 1] = { index = n, x = r:getX(), y = r:getY(), color = r:getRGB() }
        end
    end
    for n = 1, 9 do add(n) end
    add(0)
    for i = 0, _1func:getExtraColorRegistersCount() - 1 do add(11 + i) end
    local rects = {}
    if isASRectShow() then
        local a, s = _1func:getPosA(), _1func:getPosS()
        rects.AS = { a:getX(), a:getY(), s:getX(), s:getY() }
    end
    if isXCRectShow() then
        local x, c = _1func:getPosX(), _1func:getPosC()
        rects.XC = { x:getX(), x:getY(), c:getX(), c:getY() }
    end
    local rows = {}
    for i, text in ipairs(fmt.make(points, rects)) do
        rows[i] = { text }
    end
    _1func:getResultsTableCtrl():setModel(createTableDataModel(rows, { "Code" }))
end

function callbacks.onResultsTableDoubleClickCallback(e, row, col)
    writePasteboard(tostring(_1func:getResultsTableCtrl():getValueAt(row, col)))
end

function callbacks.onResultsTableRightClickCallback(e, row, col)
    _1func:getTheEditor(""):replaceSelection(tostring(_1func:getResultsTableCtrl():getValueAt(row, col)))
end

local chooser = _1func:getCustomFormatChooser()
local modules = _1func:getModuleList("customformats", true)
for i = 0, modules:size() - 1 do
    local name = modules:get(i)
    local fmt = require(name)
    fmt.__module_name = name
    customformats[#customformats + 1] = fmt
    chooser:addItem(fmt.name)
end
if #customformats > 0 then
    chooser:setSelectedIndex(0)
end

package['1func'] = { callbacks = callbacks, customformats = customformats }
